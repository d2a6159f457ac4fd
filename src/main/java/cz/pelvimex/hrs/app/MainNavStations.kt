package cz.pelvimex.hrs.app

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import cz.pelvimex.hrs.app.ui.StationsScreen

internal class MainNavStations(
    private val activity: MainActivity,
    private val inner: PaddingValues,
) {

    @Composable
    operator fun invoke(scope: AnimatedContentScope, entry: NavBackStackEntry) =
        StationsScreen(activity.vm, inner)

}
