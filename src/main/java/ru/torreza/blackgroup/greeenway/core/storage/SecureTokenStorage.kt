package ru.torreza.blackgroup.greeenway.core.storage

import android.content.Context
import dagger.hilt.android.qualifiers.ApplicationContext
import javax.inject.Inject
import javax.inject.Singleton

/**
 * Токены сессии в приватных SharedPreferences приложения. Методы синхронные: их зовут и корутины
 * репозитория, и потоки OkHttp (подстановка и обновление токена).
 */
@Singleton
class SecureTokenStorage @Inject constructor(
    @ApplicationContext context: Context,
) {
    private val prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)

    /** Сессия есть, пока сохранён refresh-токен. */
    fun hasSession(): Boolean = getRefreshToken() != null

    fun saveSession(accessToken: String, refreshToken: String, refreshExpiresAt: String?) {
        // commit, not apply: the next request must already see the new pair.
        prefs.edit()
            .putString(KEY_ACCESS, accessToken)
            .putString(KEY_REFRESH, refreshToken)
            .putString(KEY_REFRESH_EXPIRES, refreshExpiresAt)
            .commit()
    }

    fun getAccessToken(): String? = prefs.getString(KEY_ACCESS, null)

    fun getRefreshToken(): String? = prefs.getString(KEY_REFRESH, null)

    fun clear() {
        prefs.edit().clear().commit()
    }

    private companion object {
        const val PREFS_NAME = "session_tokens"
        const val KEY_ACCESS = "access_token"
        const val KEY_REFRESH = "refresh_token"
        const val KEY_REFRESH_EXPIRES = "refresh_expires_at"
    }
}
