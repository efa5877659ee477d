package app.torvador.gateway

import android.app.Application
import android.util.Log
import androidx.hilt.work.HiltWorkerFactory
import androidx.work.Configuration
import androidx.work.WorkManager
import app.torvador.gateway.core.Logger
import app.torvador.gateway.relay.ForceStopScheduler
import app.torvador.gateway.relay.ScheduledSmsScheduler
import app.torvador.gateway.relay.push.PushTokenSyncer
import app.torvador.gateway.relay.push.RuStorePushBootstrap
import dagger.hilt.android.HiltAndroidApp
import javax.inject.Inject
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch

@HiltAndroidApp(Application::class)
class TorvaDorApplication : Hilt_TorvaDorApplication() {

    /**
     * Hilt fills these fields during super.onCreate(), so they are usable only after it.
     */
    @Inject lateinit var workerFactory: HiltWorkerFactory
    @Inject lateinit var scheduledSmsScheduler: ScheduledSmsScheduler
    @Inject lateinit var pushTokenSyncer: PushTokenSyncer
    @Inject lateinit var forceStopScheduler: ForceStopScheduler

    override fun onCreate() {
        super.onCreate()
        // Installed first so logs from the later startup steps reach logcat.
        installCoreLogger()
        // WorkManager must be initialized with the Hilt factory before the schedulers below use
        // it.
        WorkManager.initialize(
            this,
            Configuration.Builder().setWorkerFactory(workerFactory).build(),
        )
        rearmScheduledMessages()
        forceStopScheduler.scheduleAll()

        // Wire up RuStore push notifications
        RuStorePushBootstrap.init(this, pushTokenSyncer)
    }

    /** Re-arms scheduled messages in the background on every launch; failures are logged. */
    private fun rearmScheduledMessages() {
        // This scope is tied to no lifecycle, and onCreate does not wait for it.
        CoroutineScope(SupervisorJob() + Dispatchers.IO).launch {
            try {
                scheduledSmsScheduler.rearmAll()
            } catch (e: Exception) {
                Logger.e("TorvaDorApplication", "failed to re-arm scheduled messages", e)
            }
        }
    }

    // Routes shared-core Logger calls to android.util.Log.
    private fun installCoreLogger() {
        Logger.setDebugEnabled(false)
        // The when has no else, so levels other than these four are dropped.
        Logger.setSink { level, tag, message, throwable ->
            when (level) {
                Logger.DEBUG -> Log.d(tag, message, throwable)
                Logger.INFO -> Log.i(tag, message, throwable)
                Logger.WARN -> Log.w(tag, message, throwable)
                Logger.ERROR -> Log.e(tag, message, throwable)
            }
        }
    }
}
