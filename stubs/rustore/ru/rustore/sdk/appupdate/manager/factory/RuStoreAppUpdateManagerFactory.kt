// Stand-in for RuStore In-App Updates' factory (not served by any registry).
package ru.rustore.sdk.appupdate.manager.factory

import android.content.Context
import ru.rustore.sdk.appupdate.manager.RuStoreAppUpdateManager

object RuStoreAppUpdateManagerFactory {
    /**
     * The context goes unused here, while the RuStore factory builds its manager from it.
     */
    fun create(context: Context): RuStoreAppUpdateManager = RuStoreAppUpdateManager()
}
