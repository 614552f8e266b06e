package rs.valrivik

import android.content.Context
import android.content.res.Configuration

import java.util.Locale

/**
 * Wraps a Context so that its resources resolve in the language stored in
 * Prefs.lang; with no language set the Context is returned unchanged.
 */
object Lang {

    fun wrap(ctx: Context): Context {
        val code = Prefs(ctx).lang // prazno → sistemski jezik
        if (code.isEmpty()) return ctx
        val locale = Locale(code)
        Locale.setDefault(locale)
        val config = Configuration(ctx.resources.configuration)
        config.setLocale(locale)
        // setLocale zamenjuje i listu jezika, pa izabrani jezik postaje primarni.
        return ctx.createConfigurationContext(config)
    }
}
