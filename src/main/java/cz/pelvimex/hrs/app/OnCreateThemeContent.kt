/*
 * Resolves the theme before drawing the root UI: the view model's themeMode of "dark" or "light"
 * forces that mode, and any other value follows the system setting.
 */
package cz.pelvimex.hrs.app

import android.graphics.Color
import androidx.activity.SystemBarStyle
import androidx.activity.enableEdgeToEdge
import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect

internal class OnCreateThemeContent(
    private val activity: MainActivity,
) {

    @Composable
    operator fun invoke() {
        val dark = when (activity.vm.themeMode) {
            "dark" -> true
            "light" -> false
            else -> isSystemInDarkTheme()
        }
        // Keyed on the resolved mode, so the transparent system bars are restyled only when dark
        // flips, not on every recomposition.
        LaunchedEffect(dark) {
            activity.enableEdgeToEdge(
                statusBarStyle = if (dark) SystemBarStyle.dark(Color.TRANSPARENT) else SystemBarStyle.light(Color.TRANSPARENT, Color.TRANSPARENT),
                navigationBarStyle = if (dark) SystemBarStyle.dark(Color.TRANSPARENT) else SystemBarStyle.light(Color.TRANSPARENT, Color.TRANSPARENT),
            )
        }
        activity.Root()
    }

}
