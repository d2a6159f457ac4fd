package cz.pelvimex.hrs.app

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import cz.pelvimex.hrs.app.ui.AccountScreen

internal class MainNavAccount(
    private val activity: MainActivity,
    private val inner: PaddingValues,
    private val nav: NavHostController,
) {

    @Composable
    operator fun invoke(scope: AnimatedContentScope, entry: NavBackStackEntry) =
        AccountScreen(
            activity.vm,
            inner,
            onProfile = { nav.navigate("profile") },
            onPassword = { nav.navigate("password") },
        )

}
