// Stand-in for RuStore Push (not served by any registry). It gives this install a push token of
// its own, kept in SharedPreferences; messages reach the app's RuStoreMessagingService as intents.
package ru.rustore.sdk.pushclient

import android.app.Application
import java.util.UUID
import ru.rustore.sdk.core.tasks.Task
import ru.rustore.sdk.pushclient.messaging.exception.RuStorePushClientException

object RuStorePushClient {
    private var application: Application? = null

    fun init(application: Application, projectId: String) {
        require(projectId.isNotBlank()) { "RuStore project id is blank" }
        this.application = application
    }

    fun getToken(): Task<String> {
        val task = Task<String>()
        val app = application ?: return task.also { it.fail(RuStorePushClientException("push client not initialised")) }
        val prefs = app.getSharedPreferences("rustore_push_stand_in", 0)
        val token = prefs.getString("token", null) ?: UUID.randomUUID().toString().also {
            prefs.edit().putString("token", it).apply()
        }
        task.succeed(token)
        return task
    }
}
