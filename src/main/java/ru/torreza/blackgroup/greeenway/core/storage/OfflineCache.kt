/*
 * Stores three server lists as separate JSON files under offline_cache in the app's files
 * directory. Each list has its own JsonFileCache, and so its own file and its own lock. A read
 * returns null when that list was never saved or its file no longer decodes.
 */
package ru.torreza.blackgroup.greeenway.core.storage

import android.content.Context
import dagger.hilt.android.qualifiers.ApplicationContext
import java.io.File
import javax.inject.Inject
import javax.inject.Singleton
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.json.Json
import ru.torreza.blackgroup.greeenway.data.remote.dto.MedPointDto
import ru.torreza.blackgroup.greeenway.data.remote.dto.NotificationDto
import ru.torreza.blackgroup.greeenway.data.remote.dto.WaybillDto

/** Офлайн-копии списков с сервера: медпункты, путевые листы, первая страница оповещений. */
@Singleton
class OfflineCache @Inject constructor(
    @ApplicationContext context: Context,
    json: Json,
) {
    /**
     * This lives under filesDir, not cacheDir, so StorageCleaner's sweep of med_ files and
     * logs.txt in the cache directory does not touch these files.
     */
    private val dir = File(context.filesDir, "offline_cache")
    private val medPoints = JsonFileCache(File(dir, "med_points.json"), ListSerializer(MedPointDto.serializer()), json)
    private val waybills = JsonFileCache(File(dir, "waybills.json"), ListSerializer(WaybillDto.serializer()), json)
    private val notifications =
        JsonFileCache(File(dir, "notifications.json"), ListSerializer(NotificationDto.serializer()), json)

    suspend fun saveMedPoints(points: List<MedPointDto>) = medPoints.write(points)
    suspend fun readMedPoints(): List<MedPointDto>? = medPoints.read()

    suspend fun saveWaybills(items: List<WaybillDto>) = waybills.write(items)
    suspend fun readWaybills(): List<WaybillDto>? = waybills.read()

    suspend fun saveNotifications(items: List<NotificationDto>) = notifications.write(items)
    suspend fun readNotifications(): List<NotificationDto>? = notifications.read()

    /**
     * The three deletes run one after another under separate locks, so a save to another list can
     * run between them.
     */
    suspend fun clear() {
        medPoints.delete()
        waybills.delete()
        notifications.delete()
    }
}
