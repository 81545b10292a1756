/*
 * Persists the last MeResponse as a single JSON file in filesDir through JsonFileCache. read gives
 * null when nothing is saved or the file no longer decodes.
 */
package ru.torreza.blackgroup.greeenway.core.storage

import android.content.Context
import dagger.hilt.android.qualifiers.ApplicationContext
import java.io.File
import javax.inject.Inject
import javax.inject.Singleton
import kotlinx.serialization.json.Json
import ru.torreza.blackgroup.greeenway.data.remote.dto.MeResponse

/** Последний полученный профиль (/me) — для старта без сети. */
@Singleton
class ProfileCache @Inject constructor(
    @ApplicationContext context: Context,
    json: Json,
) {
    private val file = JsonFileCache(File(context.filesDir, "profile_cache.json"), MeResponse.serializer(), json)

    suspend fun save(me: MeResponse) = file.write(me)

    suspend fun read(): MeResponse? = file.read()

    /**
     * After clear, read returns null until the next save.
     */
    suspend fun clear() = file.delete()
}
