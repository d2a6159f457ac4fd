/*
 * Draws the show/hide password icon from a visibility flag; the caller owns the MutableState and
 * toggles it, and this class only reads it.
 */
package cz.pelvimex.hrs.app.ui

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Visibility
import androidx.compose.material.icons.outlined.VisibilityOff
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue

internal class FormFieldVisibilityIcon(visibleState: MutableState<Boolean>) {
    /**
     * Delegation reads the state on every access, so composition tracks it and a toggle redraws
     * the icon instead of keeping a value fixed at construction.
     */
    private val visible by visibleState

    @Composable
    operator fun invoke() {
        Icon(
            imageVector = if (visible) Icons.Outlined.VisibilityOff else Icons.Outlined.Visibility,
            contentDescription = if (visible) "Skrýt heslo" else "Zobrazit heslo",
        )
    }
}
