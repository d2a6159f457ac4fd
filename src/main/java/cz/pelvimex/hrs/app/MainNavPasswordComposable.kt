/*
 * Adapts the password screen to a navigation destination: it hands the activity's view model to
 * PasswordScreen and pops the back stack when the screen calls back.
 */
package cz.pelvimex.hrs.app

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import cz.pelvimex.hrs.app.ui.PasswordScreen

internal class MainNavPasswordComposable(
    private val activity: MainActivity,
    private val nav: NavHostController,
) {

    @Composable
    operator fun invoke(scope: AnimatedContentScope, entry: NavBackStackEntry) =
        PasswordScreen(activity.vm) {
            nav.popBackStack()
        }

}
