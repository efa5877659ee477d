/*
 * Builds a context from a copy of the current configuration with the default locale set, so the
 * source context's own configuration is left as it was.
 */
package app.torvador.gateway.locale

import android.content.Context
import android.content.res.Configuration
import java.util.Locale

/** Gives a context whose resources resolve in the process's default locale. */
object LocaleContextWrapper {
    fun wrap(context: Context): Context {
        val config = Configuration(context.resources.configuration)
        config.setLocale(Locale.getDefault())
        return context.createConfigurationContext(config)
    }
}
