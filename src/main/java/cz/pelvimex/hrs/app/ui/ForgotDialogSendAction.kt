/*
 * A no-argument callback that, on each call, hands the view model and the email, error and sent
 * states to send.
 */
package cz.pelvimex.hrs.app.ui

import androidx.compose.runtime.MutableState
import cz.pelvimex.hrs.app.AppViewModel

internal class ForgotDialogSendAction(
    private val vm: AppViewModel,
    private val email: MutableState<String>,
    private val error: MutableState<String>,
    private val sent: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        send(vm, email, error, sent)
    }
}
