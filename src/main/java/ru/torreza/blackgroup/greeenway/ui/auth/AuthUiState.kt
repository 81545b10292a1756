package ru.torreza.blackgroup.greeenway.ui.auth

import ru.torreza.blackgroup.greeenway.core.location.DeviceLocation
import ru.torreza.blackgroup.greeenway.data.remote.dto.AppVersionDto
import ru.torreza.blackgroup.greeenway.data.remote.dto.MeResponse
import ru.torreza.blackgroup.greeenway.data.remote.dto.MedPointDto

/** Экран верхнего уровня, который показывает RootScreen. */
enum class AppScreen { SPLASH, UPDATE, AUTH, PERMISSIONS, MAIN }

/** Шаг входа на экране AUTH. */
enum class AuthStage {
    PHONE,
    PIN,
    /** Сервер требует принять условия (MeResponse.mustAcceptPolicy). */
    POLICY,
    /** Сервер требует сменить PIN-код (MeResponse.mustChangePin) или водитель завершает все сеансы. */
    CHANGE_PIN,
    /** Сохранённую сессию не удалось проверить, а профиля в кэше нет. */
    RESTORE_FAILED,
    /** Досылка осмотров, оставшихся на устройстве неотправленными. */
    SHIPPING,
    /** Досылка не удалась: удалить неотправленные осмотры или попробовать ещё раз. */
    DATA_LOSS,
}

/** Шаг смены PIN-кода: текущий (если он не введён при входе), новый, повтор нового. */
enum class PinChangeStep { CURRENT, NEW, CONFIRM }

/** Ошибка для диалога поверх любого экрана. */
data class AuthError(val title: String, val message: String)

data class AuthUiState(
    val screen: AppScreen = AppScreen.SPLASH,
    val stage: AuthStage = AuthStage.PHONE,
    val phone: String = "",
    val pin: String = "",
    val pinChangeStep: PinChangeStep = PinChangeStep.NEW,
    /** Идёт запрос шага входа (кнопка показывает индикатор). */
    val busy: Boolean = false,
    /** Сообщение под полем ввода на экране входа (например, ответ сервера на неверный PIN). */
    val message: String? = null,
    val supportOpen: Boolean = false,
    /** Доля досылки неотправленных осмотров, 0..1. */
    val shippingProgress: Float = 0f,
    val me: MeResponse? = null,
    val isOnline: Boolean = true,
    val serverUnreachable: Boolean = false,
    /** Версия, которую показывает экран обновления. */
    val pendingUpdate: AppVersionDto? = null,
    val updateRequired: Boolean = false,
    /** Предложение обновиться на главном экране. */
    val updatePrompt: AppVersionDto? = null,
    val updatePromptRequired: Boolean = false,
    val refreshing: Boolean = false,
    val medPoints: List<MedPointDto>? = null,
    val medPointsLoading: Boolean = false,
    val medPointsRefreshing: Boolean = false,
    val deviceLocation: DeviceLocation? = null,
    val loggingOut: Boolean = false,
    val error: AuthError? = null,
)
