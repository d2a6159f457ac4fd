/*
 * Builds the app's navigation host: a NavHost over six string routes that starts at "tasks" and
 * fades between screens. Each destination builds a screen object from the activity, the scaffold
 * padding or the controller, then invokes it with the animated scope and back stack entry. The
 * graph builder lambda is remembered against activity, padding and controller, so recomposition
 * reuses it until one of them changes.
 */
package cz.pelvimex.hrs.app

import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.navigation.NavGraphBuilder
import androidx.navigation.NavHostController
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.composable

internal class MainNavContent(
    private val nav: NavHostController,
    private val activity: MainActivity,
) {

    @Composable
    operator fun invoke(inner: PaddingValues) {
        NavHost(
            navController = nav,
            startDestination = "tasks",
            enterTransition = { fadeIn() },
            exitTransition = { fadeOut() },
            builder = remember<NavGraphBuilder.() -> Unit>(activity, inner, nav) {
                {
                    composable(route = "tasks") { enter -> MainNavTasks(activity, inner, nav)(this, enter) }
                    // The {id} segment is a path argument, so a route such as task/5 matches this
                    // destination.
                    composable(route = "task/{id}") { enter -> MainNavTaskDetail(activity, nav)(this, enter) }
                    composable(route = "stations") { enter -> MainNavStations(activity, inner)(this, enter) }
                    composable(route = "account") { enter -> MainNavAccount(activity, inner, nav)(this, enter) }
                    composable(route = "profile") { enter -> MainNavProfile(activity, nav)(this, enter) }
                    composable(route = "password") { enter -> MainNavPasswordComposable(activity, nav)(this, enter) }
                }
            },
        )
    }

}
