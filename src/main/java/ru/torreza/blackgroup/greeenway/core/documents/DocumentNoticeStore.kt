/*
 * Tracks which document deadline reminders were already shown, as one string set in a Preferences
 * DataStore file. shown reads the first emitted snapshot, markShown merges new keys into the set,
 * and clear drops it entirely.
 */
package ru.torreza.blackgroup.greeenway.core.documents

import android.content.Context
import androidx.datastore.core.handlers.ReplaceFileCorruptionHandler
import androidx.datastore.preferences.preferencesDataStore
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.emptyPreferences
import androidx.datastore.preferences.core.stringSetPreferencesKey
import dagger.hilt.android.qualifiers.ApplicationContext
import javax.inject.Inject
import javax.inject.Singleton
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.map

/**
 * Ключи уже показанных напоминаний о сроках документов.
 */
@Singleton
class DocumentNoticeStore @Inject constructor(
    @ApplicationContext private val context: Context
) {

    /** Ключи уже показанных напоминаний. */
    suspend fun shown(): Set<String> =
        context.documentNoticeDataStore.data.map { it[KEY] ?: emptySet() }.first()

    /**
     * Stored and given keys are joined by set union, so duplicates collapse: stored {a:X} plus
     * [a:X, b:Y] becomes {a:X, b:Y}.
     */
    suspend fun markShown(keys: Collection<String>) {
        // An empty collection returns before any edit transaction, so nothing is written.
        if (keys.isEmpty()) return
        context.documentNoticeDataStore.edit { it[KEY] = (it[KEY] ?: emptySet()) + keys }
    }

    /** Сброс истории показанных напоминаний. */
    suspend fun clear() {
        context.documentNoticeDataStore.edit { it.remove(KEY) }
    }

    private companion object {
        val KEY = stringSetPreferencesKey("shown")
    }
}

/**
 * If the file is corrupt, it is replaced with empty preferences, so every reminder counts as not
 * yet shown.
 */
private val Context.documentNoticeDataStore by preferencesDataStore(
    name = "document_notice",
    corruptionHandler = ReplaceFileCorruptionHandler { emptyPreferences() }
)

/** Ключ напоминания: ключ документа и имя этапа срока. */
fun noticeKey(deadline: DocumentDeadline, stage: DeadlineStage): String = "${deadline.key}:${stage.name}"
