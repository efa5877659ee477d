/*
 * Keeps a rolling journal of SMS outcomes as a single JSON array string in SharedPreferences.
 * record appends to it and entries reads it back whole. Both methods are synchronized on the
 * singleton, so each read-modify-write of the array finishes before another starts.
 */
package app.torvador.gateway.relay

import android.content.Context
import androidx.core.content.edit
import dagger.hilt.android.qualifiers.ApplicationContext
import javax.inject.Inject
import javax.inject.Singleton
import org.json.JSONArray
import org.json.JSONObject

enum class JournalOutcome { FORWARDED, FALLBACK, QUEUED, FAILED }

data class JournalEntry(
    val atMillis: Long,
    val sender: String,
    val outcome: JournalOutcome,
    val channels: String,
    val errorClass: String?,
)

/** The local journal of what became of each incoming SMS; the newest [MAX_ENTRIES] are kept. */
@Singleton
class MessageJournal @Inject constructor(@param:ApplicationContext context: Context) {
    private val prefs = context.getSharedPreferences("message_journal", Context.MODE_PRIVATE)

    @Synchronized
    fun record(sender: String, outcome: JournalOutcome, channels: String, errorClass: String? = null) {
        val all = JSONArray(prefs.getString(KEY, "[]"))
        // With a null errorClass, org.json leaves the key out, and entries turns a missing or
        // empty errorClass back into null.
        all.put(
            JSONObject().put("at", System.currentTimeMillis()).put("sender", sender)
                .put("outcome", outcome.name).put("channels", channels).put("errorClass", errorClass),
        )
        // The oldest entries sit at index 0, so the 201st entry removes the first one and the
        // newest 200 remain.
        while (all.length() > MAX_ENTRIES) all.remove(0)
        prefs.edit { putString(KEY, all.toString()) }
    }

    @Synchronized
    fun entries(): List<JournalEntry> {
        val all = JSONArray(prefs.getString(KEY, "[]"))
        return (0 until all.length()).map { i ->
            val o = all.getJSONObject(i)
            JournalEntry(
                o.getLong("at"), o.getString("sender"), JournalOutcome.valueOf(o.getString("outcome")),
                o.getString("channels"), o.optString("errorClass").ifEmpty { null },
            )
        }
    }

    private companion object {
        const val KEY = "entries"
        const val MAX_ENTRIES = 200
    }
}
