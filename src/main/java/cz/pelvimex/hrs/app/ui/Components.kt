package cz.pelvimex.hrs.app.ui

import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.IconButton
import androidx.compose.material3.LocalContentColor
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.SegmentedButtonColors
import androidx.compose.material3.SegmentedButtonDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.takeOrElse
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.input.VisualTransformation
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import cz.pelvimex.hrs.app.AppViewModel
import cz.pelvimex.hrs.app.R

/**
 * Outlined text field of the forms. [error] shows under the field in place of [supportingText];
 * a password field hides its text until its eye icon is tapped ([onTrailingClick] then runs too).
 * Without [onImeAction] the keyboard action keeps its default (next field).
 */
@Composable
fun FormField(
    value: String,
    onValueChange: (String) -> Unit,
    label: String,
    modifier: Modifier = Modifier.fillMaxWidth(),
    placeholder: String? = null,
    isPassword: Boolean = false,
    keyboardType: KeyboardType = if (isPassword) KeyboardType.Password else KeyboardType.Text,
    imeAction: ImeAction = ImeAction.Next,
    onImeAction: (() -> Unit)? = null,
    supportingText: String? = null,
    error: String? = null,
    isError: Boolean = error != null,
    maxLines: Int = 1,
    enabled: Boolean = true,
    onTrailingClick: () -> Unit = {},
) {
    val visibleState = remember { mutableStateOf(false) }
    val visible by visibleState
    val below = error ?: supportingText
    OutlinedTextField(
        value = value,
        onValueChange = onValueChange,
        modifier = modifier,
        label = { Text(label) },
        placeholder = placeholder?.let { { Text(it) } },
        supportingText = below?.let { { Text(it) } },
        isError = isError,
        singleLine = maxLines == 1,
        maxLines = maxLines,
        enabled = enabled,
        shape = RoundedCornerShape(14.dp),
        visualTransformation = if (isPassword && !visible) PasswordVisualTransformation() else VisualTransformation.None,
        trailingIcon = if (isPassword) {
            {
                IconButton(onClick = { visibleState.value = !visible; onTrailingClick() }) {
                    FormFieldVisibilityIcon(visibleState)()
                }
            }
        } else null,
        keyboardOptions = KeyboardOptions(keyboardType = keyboardType, imeAction = imeAction),
        keyboardActions = onImeAction?.let { action -> KeyboardActions(onAny = { action() }) } ?: KeyboardActions.Default,
    )
}

/**
 * The forms' main button. [primary] gives the orange call to action, otherwise navy; [compact]
 * narrows the side padding. While [loading] it shows a spinner and takes no taps.
 */
@Composable
fun PrimaryButton(
    text: String,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    loading: Boolean = false,
    enabled: Boolean = true,
    primary: Boolean = false,
    compact: Boolean = false,
    icon: ImageVector? = null,
) {
    val content = PrimaryButtonContent(loading, icon, text)
    val colors = MaterialTheme.colorScheme
    Button(
        onClick = onClick,
        modifier = modifier.height(52.dp),
        enabled = enabled && !loading,
        shape = RoundedCornerShape(14.dp),
        colors = ButtonDefaults.buttonColors(
            containerColor = if (primary) colors.secondary else colors.primary,
            contentColor = if (primary) colors.onSecondary else colors.onPrimary,
        ),
        contentPadding = PaddingValues(horizontal = if (compact) 12.dp else 24.dp),
    ) { with(content) { invoke() } }
}

/** The current content colour, or [fallback] where none is set. */
@Composable
fun LocalContentColorOr(fallback: Color = MaterialTheme.colorScheme.onPrimary): Color =
    LocalContentColor.current.takeOrElse { fallback }

/** Colours of the segmented choices (auth tabs, theme): the chosen one navy. */
@Composable
fun segColors(): SegmentedButtonColors = SegmentedButtonDefaults.colors(
    activeContainerColor = MaterialTheme.colorScheme.primary,
    activeContentColor = MaterialTheme.colorScheme.onPrimary,
    inactiveContainerColor = MaterialTheme.colorScheme.surface,
    inactiveContentColor = MaterialTheme.colorScheme.onSurface,
)

/** The app's card: surface colour, thin outline, 16.dp inside. */
@Composable
fun HrsCard(modifier: Modifier = Modifier, content: @Composable () -> Unit) {
    Card(
        modifier = modifier,
        shape = RoundedCornerShape(18.dp),
        colors = CardDefaults.cardColors(containerColor = MaterialTheme.colorScheme.surface),
        border = BorderStroke(1.dp, MaterialTheme.colorScheme.outlineVariant),
    ) { Box(Modifier.padding(16.dp)) { content() } }
}

/** Centered title and message for an empty or failed list, with an optional [action] under them. */
@Composable
fun EmptyState(
    title: String,
    message: String,
    modifier: Modifier = Modifier,
    action: (@Composable () -> Unit)? = null,
) {
    Column(
        modifier.fillMaxWidth().padding(24.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.spacedBy(8.dp, Alignment.CenterVertically),
    ) {
        Text(title, style = MaterialTheme.typography.titleLarge, textAlign = TextAlign.Center)
        Text(message, color = MaterialTheme.colorScheme.onSurfaceVariant, textAlign = TextAlign.Center)
        action?.invoke()
    }
}

/** Small status label in [color] on a light tint of it. */
@Composable
fun Chip(text: String, color: Color) {
    Text(
        text,
        color = color,
        style = MaterialTheme.typography.labelMedium,
        modifier = Modifier
            .background(color.copy(alpha = 0.14f), RoundedCornerShape(50))
            .padding(horizontal = 10.dp, vertical = 4.dp),
    )
}

/** Czech plural: [one] for 1, [few] for 2-4, [many] otherwise (0, 5+, negatives). */
fun plural(n: Int, one: String, few: String, many: String): String = when (n) {
    1 -> one
    in 2..4 -> few
    else -> many
}

@Composable
fun LogoMark(size: Dp) {
    Image(painterResource(R.drawable.hrs_logo_mark), contentDescription = "HRS System", modifier = Modifier.size(size))
}

private val EMAIL = Regex("""[^@\s]+@[^@\s]+\.[^@\s]+""")
private val PHONE = Regex("""\+?[0-9 ]+""")

/** A plausible e-mail address (surrounding spaces ignored). */
fun isValidEmail(s: String): Boolean = EMAIL.matches(s.trim())

/** Empty passes (the phone is optional); otherwise digits and spaces, an optional leading +, 9-15 digits. */
fun isValidPhone(s: String): Boolean {
    val t = s.trim()
    return t.isEmpty() || PHONE.matches(t) && t.count { it.isDigit() } in 9..15
}

/**
 * Closes the dialog, then opens an e-mail app (ACTION_SENDTO with a mailto URI is offered only to
 * those) with a message to support, its subject filled in.
 */
fun mailSupport(onDismiss: () -> Unit, ctx: Context) {
    onDismiss()
    val subject = "Obnova hesla — HRS System"
    ctx.startActivity(
        Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:$SUPPORT_EMAIL"))
            .putExtra(Intent.EXTRA_SUBJECT, subject),
    )
}

/** The forgotten-password send: checks the e-mail, then asks the portal for the link. */
internal fun send(
    vm: AppViewModel,
    email: MutableState<String>,
    error: MutableState<String>,
    sent: MutableState<Boolean>,
) {
    if (!isValidEmail(email.value)) {
        error.value = "Zadejte platný e-mail."
    } else {
        vm.forgotPassword(email.value, onSent = { sent.value = true }, onError = { error.value = it })
    }
}
