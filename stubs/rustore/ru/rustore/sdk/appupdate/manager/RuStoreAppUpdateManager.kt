// Stand-in for RuStore In-App Updates (not served by any registry). Like any store stand-in it
// answers "no update" unless a test's own call sets [updateAvailable]; an update flow then
// "downloads" at once and reports installStatus 1 to the registered listeners. The install state
// is the app's own, so a listener hears it whichever manager registered it.
package ru.rustore.sdk.appupdate.manager

import android.app.Activity
import ru.rustore.sdk.appupdate.listener.InstallStateUpdateListener
import ru.rustore.sdk.appupdate.model.AppUpdateInfo
import ru.rustore.sdk.appupdate.model.AppUpdateOptions
import ru.rustore.sdk.appupdate.model.InstallState
import ru.rustore.sdk.core.tasks.Task

class RuStoreAppUpdateManager internal constructor() {
    fun getAppUpdateInfo(): Task<AppUpdateInfo> =
        Task<AppUpdateInfo>().also { it.succeed(AppUpdateInfo(if (updateAvailable) 2 else 1)) }

    fun registerListener(listener: InstallStateUpdateListener) {
        listeners += listener
    }

    fun unregisterListener(listener: InstallStateUpdateListener) {
        listeners -= listener
    }

    fun startUpdateFlow(info: AppUpdateInfo, options: AppUpdateOptions): Task<Int> {
        val task = Task<Int>()
        if (info.updateAvailability != 2) return task.also { it.succeed(Activity.RESULT_CANCELED) }
        task.succeed(Activity.RESULT_OK)
        listeners.toList().forEach { it.onStateUpdated(InstallState(1)) }
        return task
    }

    fun completeUpdate(options: AppUpdateOptions): Task<Unit> {
        // completeUpdate only counts the call here, while the RuStore manager goes on to install
        // the downloaded update.
        completeUpdateCalls++
        return Task<Unit>().also { it.succeed(Unit) }
    }

    companion object {
        /** Set only by a test's own call. */
        @Volatile var updateAvailable = false
        @Volatile var completeUpdateCalls = 0
        private val listeners = mutableListOf<InstallStateUpdateListener>()
    }
}
