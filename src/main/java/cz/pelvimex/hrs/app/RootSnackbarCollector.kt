/*
 * Shows each string emitted into this collector as a snackbar; emit suspends until that snackbar
 * is dismissed.
 */
package cz.pelvimex.hrs.app

import androidx.compose.material3.SnackbarHostState
import kotlinx.coroutines.flow.FlowCollector

private class RootSnackbarCollector(
    private val snackbar: SnackbarHostState,
) : FlowCollector<String> {

    override suspend fun emit(value: String) {
        snackbar.showSnackbar(value)
    }
}
