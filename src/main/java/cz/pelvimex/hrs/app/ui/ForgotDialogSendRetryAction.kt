/*
 * A no-argument callback whose every call runs send again with the view model and the email, error
 * and sent states.
 */
package cz.pelvimex.hrs.app.ui

import androidx.compose.runtime.MutableState
import cz.pelvimex.hrs.app.AppViewModel

internal class ForgotDialogSendRetryAction(
    private val vm: AppViewModel,
    private val email: MutableState<String>,
    private val error: MutableState<String>,
    private val sent: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        send(vm, email, error, sent)
    }
}
