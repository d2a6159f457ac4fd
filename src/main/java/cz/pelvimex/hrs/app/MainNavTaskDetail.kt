package cz.pelvimex.hrs.app

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import cz.pelvimex.hrs.app.ui.TaskDetailScreen

internal class MainNavTaskDetail(
    private val activity: MainActivity,
    private val nav: NavHostController,
) {

    @Composable
    operator fun invoke(scope: AnimatedContentScope, entry: NavBackStackEntry) =
        // The id comes from the "task/{id}" route.
        TaskDetailScreen(activity.vm, entry.arguments?.getString("id").orEmpty()) { nav.popBackStack() }

}
