package app.torvador.gateway

import androidx.test.core.app.ApplicationProvider
import androidx.work.impl.WorkManagerImpl
import android.content.Context

/** The application under test. */
val appContext: Context get() = ApplicationProvider.getApplicationContext()

/**
 * Robolectric keeps statics between tests, and every TorvaDorApplication.onCreate initialises
 * WorkManager: close its database and forget the instance after each test.
 */
fun resetWorkManager() {
    runCatching { WorkManagerImpl.getInstance(appContext)?.workDatabase?.close() }
    for (name in listOf("sDelegatedInstance", "sDefaultInstance")) {
        WorkManagerImpl::class.java.getDeclaredField(name).apply { isAccessible = true }.set(null, null)
    }
}
