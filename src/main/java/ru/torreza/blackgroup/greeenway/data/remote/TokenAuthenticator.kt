package ru.torreza.blackgroup.greeenway.data.remote

import kotlinx.coroutines.runBlocking
import okhttp3.Authenticator
import okhttp3.Interceptor
import okhttp3.Request
import okhttp3.Response
import okhttp3.Route
import ru.torreza.blackgroup.greeenway.core.storage.SecureTokenStorage
import ru.torreza.blackgroup.greeenway.data.remote.dto.RefreshRequest

/** Подставляет `Authorization: Bearer <access>` во все запросы, кроме входа и обновления. */
internal class BearerInterceptor(private val tokenStorage: SecureTokenStorage) : Interceptor {
    override fun intercept(chain: Interceptor.Chain): Response {
        val request = chain.request()
        val path = request.url.encodedPath
        val token = tokenStorage.getAccessToken()
        if (token == null || request.header(AUTHORIZATION) != null || UNAUTHENTICATED.any { path.endsWith(it) }) {
            return chain.proceed(request)
        }
        return chain.proceed(request.withBearer(token))
    }
}

/**
 * На 401 обновляет сессию через `auth/refresh` и повторяет запрос один раз. Сервер отказал в
 * обновлении — сессия стирается; гонка обновлений (`session-race`) — берутся токены, сохранённые
 * параллельным обновлением. Сбой связи при обновлении сессию не трогает.
 */
internal class TokenAuthenticator(
    private val tokenStorage: SecureTokenStorage,
    private val refreshApi: MobileApi,
) : Authenticator {
    private val lock = Any()

    override fun authenticate(route: Route?, response: Response): Request? {
        val sent = response.request.header(AUTHORIZATION)?.removePrefix(BEARER) ?: return null
        // One retry only: a 401 on the retried request ends here.
        if (response.priorResponse != null) return null
        synchronized(lock) {
            // Another request may have refreshed while this one waited.
            val current = tokenStorage.getAccessToken() ?: return null
            if (current != sent) return response.request.withBearer(current)
            val refreshToken = tokenStorage.getRefreshToken() ?: return null
            val refreshed = try {
                runBlocking { refreshApi.refresh(RefreshRequest(refreshToken)) }
            } catch (e: Exception) {
                return null
            }
            val tokens = refreshed.body()
            if (refreshed.isSuccessful && tokens != null) {
                tokenStorage.saveSession(tokens.accessToken, tokens.refreshToken, tokens.refreshExpiresAt)
                return response.request.withBearer(tokens.accessToken)
            }
            if (ErrorParser.parse(refreshed).status == ApiException.STATUS_SESSION_RACE) {
                val rotated = tokenStorage.getAccessToken()
                return if (rotated != null && rotated != sent) response.request.withBearer(rotated) else null
            }
            tokenStorage.clear()
            return null
        }
    }
}

private fun Request.withBearer(token: String): Request =
    newBuilder().header(AUTHORIZATION, BEARER + token).build()

private const val AUTHORIZATION = "Authorization"
private const val BEARER = "Bearer "
private val UNAUTHENTICATED = listOf("m/v1/auth/login", "m/v1/auth/refresh")
