/*
 * Captures every argument of a FormField call at construction and replays them unchanged when
 * invoked as a composable, so a configured field can be passed around as a value. The captured
 * values are plain fields, not Compose state, so showing new text or a new error flag needs a new
 * FormFieldContent instance.
 */
package cz.pelvimex.hrs.app.ui

import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardType

internal class FormFieldContent(
    private val value: String,
    private val onValueChange: (String) -> Unit,
    private val label: String,
    private val modifier: Modifier,
    private val placeholder: String,
    private val isPassword: Boolean,
    private val keyboardType: KeyboardType,
    private val imeAction: ImeAction,
    private val supportingText: String,
    private val isError: Boolean,
    private val maxLines: Int,
    private val enabled: Boolean,
    private val onTrailingClick: () -> Unit,
) {
    @Composable
    operator fun invoke() {
        // Arguments are passed by name, so reordering FormField's parameters does not silently
        // swap the two strings or booleans.
        FormField(
            value = value,
            onValueChange = onValueChange,
            label = label,
            modifier = modifier,
            placeholder = placeholder,
            isPassword = isPassword,
            keyboardType = keyboardType,
            imeAction = imeAction,
            supportingText = supportingText,
            isError = isError,
            maxLines = maxLines,
            enabled = enabled,
            onTrailingClick = onTrailingClick,
        )
    }
}
