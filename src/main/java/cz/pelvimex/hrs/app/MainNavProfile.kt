package cz.pelvimex.hrs.app

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import cz.pelvimex.hrs.app.ui.ProfileScreen

internal class MainNavProfile(
    private val activity: MainActivity,
    private val nav: NavHostController,
) {

    @Composable
    operator fun invoke(scope: AnimatedContentScope, entry: NavBackStackEntry) =
        ProfileScreen(activity.vm) { nav.popBackStack() }

}
