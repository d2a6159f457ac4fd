package cz.pelvimex.hrs.app

import android.Manifest
import android.content.Intent
import android.os.Build
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.compose.setContent
import androidx.activity.result.contract.ActivityResultContracts
import androidx.activity.viewModels
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.AccountCircle
import androidx.compose.material.icons.filled.BatteryChargingFull
import androidx.compose.material.icons.filled.TaskAlt
import androidx.compose.material.icons.outlined.AccountCircle
import androidx.compose.material.icons.outlined.BatteryChargingFull
import androidx.compose.material.icons.outlined.TaskAlt
import androidx.compose.material3.Badge
import androidx.compose.material3.BadgedBox
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.NavigationBar
import androidx.compose.material3.NavigationBarItem
import androidx.compose.material3.Scaffold
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.compose.LocalLifecycleOwner
import androidx.lifecycle.repeatOnLifecycle
import androidx.navigation.NavGraph.Companion.findStartDestination
import androidx.navigation.compose.currentBackStackEntryAsState
import androidx.navigation.compose.rememberNavController
import cz.pelvimex.hrs.app.ui.AuthScreen
import cz.pelvimex.hrs.app.ui.HrsTheme
import cz.pelvimex.hrs.app.ui.PendingScreen
import kotlinx.coroutines.flow.first

class MainActivity : ComponentActivity() {

    /** Drives the whole UI: the auth gate on top, then the bottom-nav shell. */
    internal val vm: AppViewModel by viewModels()

    /**
     * Procedure id requested by the launching intent. Held here until the main shell is shown,
     * then navigated to once and cleared.
     */
    private var pendingOpen by mutableStateOf<String?>(null)

    companion object {
        /** Intent extra carrying the procedure id to open. */
        const val EXTRA_PROCEDURE = "procedure_id"
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Remember the target task (navigated once the main shell is shown).
        pendingOpen = intent?.getStringExtra(EXTRA_PROCEDURE)
        setContent {
            HrsTheme(vm.themeMode) {
                OnCreateThemeContent(this)()
            }
        }
    }

    // A new intent for the running activity may carry another task to open.
    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // Only a non-null extra replaces the request, so an intent without one keeps an earlier
        // request that has not been handled yet.
        intent.getStringExtra(EXTRA_PROCEDURE)?.let { pendingOpen = it }
    }

    /** Top-level flow: login gate → (pending approval) → main shell, plus snackbar feedback. */
    @Composable
    internal fun Root() {
        val snackbarHostState = remember { SnackbarHostState() }

        // Show view-model messages as snackbars.
        LaunchedEffect(Unit) {
            // showSnackbar suspends until the snackbar is dismissed, so messages are shown one at
            // a time in order.
            vm.messages.collect { snackbarHostState.showSnackbar(it) }
        }

        Surface(modifier = Modifier.fillMaxSize(), color = MaterialTheme.colorScheme.background) {
            Box(modifier = Modifier.fillMaxSize(), contentAlignment = Alignment.TopStart) {
                // Binding to a local allows the smart cast that hands the Pending state to
                // PendingScreen.
                when (val a = vm.auth) {
                    AuthState.LoggedOut -> AuthScreen(vm)
                    is AuthState.Pending -> PendingScreen(vm, a)
                    AuthState.LoggedIn -> MainNav(snackbarHostState)
                }
                // Snackbars only over the (non-Scaffold) gate screens; the main shell has its own host.
                if (vm.auth != AuthState.LoggedIn) {
                    SnackbarHost(hostState = snackbarHostState, modifier = Modifier.statusBarsPadding())
                }
            }
        }
    }

    /**
     * Selected holds the icon for the active tab, and icon holds the one used otherwise.
     */
    private data class Tab(
        val route: String,
        val label: String,
        val selected: ImageVector,
        val icon: ImageVector,
    )

    /** The logged-in shell: Úkoly / Stanice / Účet tabs with an unread badge. */
    @Composable
    private fun MainNav(snackbarHostState: SnackbarHostState) {
        val navController = rememberNavController()
        val backStack by navController.currentBackStackEntryAsState()
        /**
         * This stays null until the nav graph has a destination, so no tab is selected on the
         * first frame.
         */
        val currentRoute = backStack?.destination?.route

        // Ask for notification permission when the main shell first appears (Android 13+).
        val notifLauncher = rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()) { _ -> }
        LaunchedEffect(Unit) {
            // POST_NOTIFICATIONS is a runtime permission only from API 33. The result is ignored,
            // and the request runs once each time this shell enters composition.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU && vm.notificationsEnabled) {
                notifLauncher.launch(Manifest.permission.POST_NOTIFICATIONS)
            }
        }

        // Refresh the data whenever the app (re)enters the foreground.
        val lifecycleOwner = LocalLifecycleOwner.current.lifecycle
        LaunchedEffect(lifecycleOwner) {
            // The refresh runs on every resume and is cancelled when the activity leaves RESUMED,
            // but only while the logged-in shell is composed.
            lifecycleOwner.repeatOnLifecycle(Lifecycle.State.RESUMED) {
                vm.refreshAll()
            }
        }

        // Open a requested task, then clear the request.
        LaunchedEffect(pendingOpen) {
            pendingOpen?.let {
                // The graph is set only when the Scaffold's content composes, after this effect has
                // started: wait for its first entry.
                navController.currentBackStackEntryFlow.first()
                // An id of "42" gives the route "task/42".
                navController.navigate("task/$it")
                // Clearing the request restarts this effect with null, which does nothing, so the
                // same task is not opened again on later recompositions.
                pendingOpen = null
            }
        }

        val tabs = listOf(
            Tab("tasks", "Úkoly", Icons.Filled.TaskAlt, Icons.Outlined.TaskAlt),
            Tab("stations", "Stanice", Icons.Filled.BatteryChargingFull, Icons.Outlined.BatteryChargingFull),
            Tab("account", "Účet", Icons.Filled.AccountCircle, Icons.Outlined.AccountCircle),
        )
        // Unread badge on Tasks = number of still-open procedures.
        val unread = vm.procedures.count { !it.completed }

        Scaffold(
            bottomBar = {
                NavigationBar {
                    tabs.forEach { tab ->
                        val isSelected = currentRoute == tab.route
                        NavigationBarItem(
                            selected = isSelected,
                            onClick = {
                                navController.navigate(tab.route) {
                                    // Switching tabs pops back to the start destination and saves
                                    // the popped stack, so the back stack never grows with tab
                                    // hops and each tab later gets its own stack back through
                                    // restoreState.
                                    popUpTo(navController.graph.findStartDestination().id) { saveState = true }
                                    // Tapping the current tab does not push a second copy of it.
                                    launchSingleTop = true
                                    restoreState = true
                                }
                            },
                            icon = {
                                val image = if (isSelected) tab.selected else tab.icon
                                if (tab.route == "tasks" && unread > 0) {
                                    BadgedBox(badge = { Badge { Text(unread.toString()) } }) {
                                        Icon(image, contentDescription = tab.label)
                                    }
                                } else {
                                    Icon(image, contentDescription = tab.label)
                                }
                            },
                            label = { Text(tab.label) },
                        )
                    }
                }
            },
            snackbarHost = { SnackbarHost(hostState = snackbarHostState) },
            containerColor = MaterialTheme.colorScheme.background,
        ) { padding ->
            MainNavContent(navController, this)(padding)
        }
    }
}
