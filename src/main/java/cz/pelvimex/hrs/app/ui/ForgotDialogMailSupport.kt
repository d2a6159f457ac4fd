package cz.pelvimex.hrs.app.ui

import android.content.Context

/** Odkaz na `mailSupport` z dialogu pro zapomenuté heslo. */
internal class ForgotDialogMailSupport(
    private val onDismiss: () -> Unit,
    private val ctx: Context,
) : () -> Unit {
    /**
     * Forwards the captured callback and context unchanged to mailSupport.
     */
    override fun invoke() {
        mailSupport(onDismiss, ctx)
    }
}
