/*
 * Checks whether the system may stop this app in the background and sends the user to the settings
 * pages that lift those limits. currentAdvice combines battery optimisation, background
 * restriction and the device maker into one PowerAdvice. The open methods try a list of intents in
 * order and stop at the first one an activity accepts. A private preference records that an
 * autostart page was reached, and wasAutostartVisited reads it back.
 */
package app.torvador.gateway.health

import android.app.ActivityManager
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.os.PowerManager
import android.provider.Settings
import androidx.core.content.edit

enum class Vendor { XIAOMI, SAMSUNG, HUAWEI, OPPO, REALME, GENERIC }

/** What the background-work screen shows: warn while the system may stop the app. */
data class PowerAdvice(val shouldWarn: Boolean, val vendor: Vendor)

/** Reads the battery optimisation and background restriction of this app, and opens their settings. */
class PowerRestrictionDetector(context: Context) {
    private val context = context.applicationContext
    /**
     * A private preferences file that holds only the autostart-visited flag.
     */
    private val prefs = this.context.getSharedPreferences("power_restriction", Context.MODE_PRIVATE)

    fun currentAdvice(): PowerAdvice {
        val power = context.getSystemService(PowerManager::class.java)!!
        // An app not on the exemption list counts as optimised, which is enough for a warning.
        val optimized = !power.isIgnoringBatteryOptimizations(context.packageName)
        // isBackgroundRestricted exists from API 28 (P); on older releases this part is false and
        // only optimisation decides.
        val backgroundRestricted = Build.VERSION.SDK_INT >= Build.VERSION_CODES.P &&
            context.getSystemService(ActivityManager::class.java)!!.isBackgroundRestricted
        // Either condition alone sets shouldWarn; the vendor is attached in every case so the
        // caller can pick the autostart page.
        return PowerAdvice(shouldWarn = optimized || backgroundRestricted, vendor = vendor())
    }

    fun wasAutostartVisited(): Boolean = prefs.getBoolean(KEY_AUTOSTART_VISITED, false)

    /** Asks to exempt the app from battery optimisation; the list of optimised apps otherwise. */
    fun openBatterySettings() {
        // The direct exemption request is tried first; if no activity takes it, the general
        // optimisation list opens instead.
        open(
            Intent(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS, Uri.parse("package:${context.packageName}")),
            Intent(Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS),
        )
    }

    /** Opens the vendor's autostart page (the app's details elsewhere) and remembers the visit. */
    fun openAutostartSettings(vendor: Vendor) {
        // Vendors without an entry, such as GENERIC, give null here, so only the app details page
        // is tried.
        val page = AUTOSTART_PAGES[vendor]?.let { Intent().setComponent(ComponentName.unflattenFromString(it)) }
        val details = Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.parse("package:${context.packageName}"))
        // The flag is stored when any intent started, so falling back to the app details page also
        // counts as a visit.
        if (open(*listOfNotNull(page, details).toTypedArray())) {
            prefs.edit { putBoolean(KEY_AUTOSTART_VISITED, true) }
        }
    }

    /** Starts the first of [intents] that an activity takes. */
    private fun open(vararg intents: Intent): Boolean = intents.any { intent ->
        runCatching { context.startActivity(intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)) }.isSuccess
    }

    companion object {
        private const val KEY_AUTOSTART_VISITED = "autostart_visited"
        /**
         * Component names in package/class form; unflattenFromString resolves a class part that
         * starts with '.' against the package.
         */
        private val AUTOSTART_PAGES = mapOf(
            Vendor.XIAOMI to "com.miui.securitycenter/com.miui.permcenter.autostart.AutoStartManagementActivity",
            Vendor.HUAWEI to "com.huawei.systemmanager/.startupmgr.ui.StartupNormalAppListActivity",
            Vendor.SAMSUNG to "com.samsung.android.lool/com.samsung.android.sm.ui.battery.BatteryActivity",
            Vendor.OPPO to "com.coloros.safecenter/.permission.startup.StartupAppListActivity",
            Vendor.REALME to "com.coloros.safecenter/.permission.startup.StartupAppListActivity",
        )

        /**
         * Compares the lowercased manufacturer string exactly; several brand names map to one
         * vendor and anything else is GENERIC. The parameter lets a caller pass a manufacturer
         * name instead of Build.MANUFACTURER.
         */
        fun vendor(manufacturer: String = Build.MANUFACTURER.orEmpty()): Vendor = when (manufacturer.lowercase()) {
            "xiaomi", "redmi", "poco" -> Vendor.XIAOMI
            "samsung" -> Vendor.SAMSUNG
            "huawei", "honor" -> Vendor.HUAWEI
            "oppo", "oneplus" -> Vendor.OPPO
            "realme" -> Vendor.REALME
            else -> Vendor.GENERIC
        }
    }
}
