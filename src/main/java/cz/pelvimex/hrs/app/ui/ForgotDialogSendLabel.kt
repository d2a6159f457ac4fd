/*
 * Supplies the send button's row content, reading vm.busy on each composition so the label
 * switches between the sending and idle text.
 */
package cz.pelvimex.hrs.app.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import cz.pelvimex.hrs.app.AppViewModel

internal class ForgotDialogSendLabel(private val vm: AppViewModel) {
    @Composable
    operator fun RowScope.invoke() {
        Text(if (vm.busy) "Odesílám…" else "Poslat odkaz")
    }
}
