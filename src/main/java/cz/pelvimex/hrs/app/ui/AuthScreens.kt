/*
 * Builds the Compose sign-in flow. AuthScreen shows a header and a two-segment toggle that
 * animates between a login form and a registration form. PendingScreen tells the user that a
 * registration is waiting for approval. Each form keeps its field text in local Compose state and
 * validates it before calling AppViewModel. Errors come back through a callback that writes into
 * the form's own err state. Button spinners and the reset dialog read vm.busy and vm.emailReset,
 * so changes in the view model recompose those parts.
 */
package cz.pelvimex.hrs.app.ui

import android.content.Intent
import android.net.Uri
import androidx.compose.animation.AnimatedContent
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.HourglassTop
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Checkbox
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.SegmentedButton
import androidx.compose.material3.SegmentedButtonDefaults
import androidx.compose.material3.SingleChoiceSegmentedButtonRow
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import cz.pelvimex.hrs.app.AppViewModel
import cz.pelvimex.hrs.app.AuthState
import cz.pelvimex.hrs.app.R

/**
 * The registration form's consent link opens this address in an external viewer through
 * ACTION_VIEW.
 */
const val PRIVACY_URL = "https://kiosk.portal.example/api/v1/portal/app/privacy.html"
const val SUPPORT_EMAIL = "support@portal.example"
const val SUPPORT_PHONE = "+420555000111"

/** Přihlášení + registrace. */
@Composable
fun AuthScreen(vm: AppViewModel) {
    // rememberSaveable keeps the chosen tab across configuration changes and process recreation.
    // False means the login tab.
    var register by rememberSaveable { mutableStateOf(false) }

    // verticalScroll combined with imePadding lets the form scroll above the soft keyboard instead
    // of sitting underneath it.
    Column(
        Modifier
            .fillMaxSize()
            .background(MaterialTheme.colorScheme.background)
            .verticalScroll(rememberScrollState())
            .imePadding()
            .navigationBarsPadding(),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        BrandHeader()
        Column(
            Modifier.widthIn(max = 480.dp).padding(horizontal = 20.dp).padding(top = 20.dp, bottom = 32.dp),
            horizontalAlignment = Alignment.Start,
        ) {
            // itemShape(index, 2) rounds the outer corners of segment 0 and segment 1. Both
            // segments write the same register flag, so exactly one is selected at a time.
            SingleChoiceSegmentedButtonRow(Modifier.fillMaxWidth()) {
                SegmentedButton(
                    selected = !register,
                    onClick = { register = false },
                    shape = SegmentedButtonDefaults.itemShape(0, 2),
                    colors = segColors(),
                ) { Text("Přihlášení") }
                SegmentedButton(
                    selected = register,
                    onClick = { register = true },
                    shape = SegmentedButtonDefaults.itemShape(1, 2),
                    colors = segColors(),
                ) { Text("Registrace") }
            }
            Spacer(Modifier.height(20.dp))
            // The lambda branches on isRegister, the state being shown, which can differ from
            // register during the transition. The form that leaves composition drops its
            // remembered and saveable values, so returning to a tab starts with empty fields.
            AnimatedContent(targetState = register, label = "auth") { isRegister ->
                if (isRegister) RegisterForm(vm) else LoginForm(vm, onRegister = { register = true })
            }
        }
    }
}

@Composable
private fun BrandHeader() {
    // The background is applied before statusBarsPadding, so the white panel extends under the
    // status bar while the logo is pushed below it.
    Box(
        Modifier
            .fillMaxWidth()
            .background(Color.White, RoundedCornerShape(bottomStart = 32.dp, bottomEnd = 32.dp))
            .statusBarsPadding()
            .padding(top = 28.dp, bottom = 24.dp),
        contentAlignment = Alignment.Center,
    ) {
        Column(horizontalAlignment = Alignment.CenterHorizontally) {
            LogoMark(92.dp)
            Spacer(Modifier.height(12.dp))
            Image(
                painter = painterResource(R.drawable.hrs_wordmark),
                contentDescription = "HRS System — Power. Share. Earn.",
                modifier = Modifier.widthIn(max = 220.dp),
            )
        }
    }
}

@Composable
private fun LoginForm(vm: AppViewModel, onRegister: () -> Unit) {
    val focus = LocalFocusManager.current
    // Email is saveable, but the password uses plain remember. After process recreation the email
    // survives and the password is empty. err and forgot also reset.
    var email by rememberSaveable { mutableStateOf("") }
    var pass by remember { mutableStateOf("") }
    var err by remember { mutableStateOf<String?>(null) }
    var forgot by remember { mutableStateOf(false) }

    // The checks run in order and stop at the first failure, so a blank email and a blank password
    // together show only the email message. The IME Done action and the button share this lambda,
    // so both paths validate the same way. On success, focus is cleared to hide the keyboard and
    // login's callback stores any returned message in err.
    val submit = {
        err = when {
            !isValidEmail(email) -> "Zadejte platný e-mail."
            pass.isBlank() -> "Zadejte heslo."
            else -> null
        }
        if (err == null) { focus.clearFocus(); vm.login(email, pass) { err = it } }
    }

    Column(horizontalAlignment = Alignment.Start) {
        Text("Vítejte zpět", style = MaterialTheme.typography.headlineSmall)
        Text("Přihlaste se ke svému účtu HRS System.", color = MaterialTheme.colorScheme.onSurfaceVariant)
        Spacer(Modifier.height(18.dp))
        FormField(
            value = email,
            onValueChange = { email = it; err = null },
            label = "E-mail",
            keyboardType = KeyboardType.Email,
        )
        Spacer(Modifier.height(10.dp))
        FormField(
            value = pass,
            onValueChange = { pass = it; err = null },
            label = "Heslo",
            isPassword = true,
            imeAction = ImeAction.Done,
            onImeAction = submit,
        )
        err?.let { Text(it, color = MaterialTheme.colorScheme.error, modifier = Modifier.padding(top = 6.dp)) }
        TextButton(onClick = { forgot = true }, modifier = Modifier.align(Alignment.End)) {
            Text("Zapomenuté heslo?")
        }
        // The spinner follows the view model's shared busy flag, not any state local to this form.
        PrimaryButton("Přihlásit se", onClick = submit, modifier = Modifier.fillMaxWidth(), loading = vm.busy)
        Spacer(Modifier.height(16.dp))
        Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.Center, verticalAlignment = Alignment.CenterVertically) {
            Text("Nemáte účet?", color = MaterialTheme.colorScheme.onSurfaceVariant)
            TextButton(onClick = onRegister) { Text("Registrace") }
        }
    }

    if (forgot) {
        // The dialog is composed only while forgot is true. Its own remembered state therefore
        // starts fresh on each opening, seeded with whatever email the login field holds at that
        // moment.
        ForgotDialog(vm, initial = email, onDismiss = { forgot = false })
    }
}

/**
 * „Zapomenuté heslo“ — pošle odkaz na e-mail; když obnova e-mailem není
 * dostupná, nabídne napsat podpoře.
 */
@Composable
private fun ForgotDialog(vm: AppViewModel, initial: String, onDismiss: () -> Unit) {
    val ctx = LocalContext.current
    // The Unit key runs this once each time the dialog enters composition, not on every
    // recomposition.
    LaunchedEffect(Unit) { vm.checkEmailReset() }
    // initial is copied only on the first composition, so later edits in the login field do not
    // reach the dialog.
    var email by remember { mutableStateOf(initial) }
    var sent by remember { mutableStateOf(false) }
    var err by remember { mutableStateOf<String?>(null) }

    // Validation is done locally first. forgotPassword is called only with a well-formed address;
    // onSent switches the dialog to its confirmation body and onError shows the message under the
    // field.
    val send: () -> Unit = {
        if (!isValidEmail(email)) {
            err = "Zadejte platný e-mail."
        } else {
            vm.forgotPassword(email, onSent = { sent = true }, onError = { err = it })
        }
    }

    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text(if (sent) "Zkontrolujte e-mail" else "Zapomenuté heslo") },
        text = {
            when {
                // Branch order matters. A sent link wins over everything, then an explicit false
                // for emailReset. Any other emailReset value, including null, falls through to the
                // input form.
                sent -> Text(
                    "Pokud k adrese $email existuje účet, poslali jsme na ni odkaz pro nastavení nového hesla. " +
                        "Odkaz platí 60 minut. Nevidíte ho? Podívejte se i do spamu.",
                )
                vm.emailReset == false -> Text(
                    "Napište nám z e-mailu, kterým se přihlašujete, a heslo vám obnovíme.",
                )
                else -> Column {
                    Text("Pošleme vám odkaz, kterým si nastavíte nové heslo.")
                    Spacer(Modifier.height(12.dp))
                    FormField(
                        value = email,
                        onValueChange = { email = it; err = null },
                        label = "E-mail",
                        keyboardType = KeyboardType.Email,
                        imeAction = ImeAction.Send,
                        onImeAction = send,
                        error = err,
                    )
                }
            }
        },
        confirmButton = {
            when {
                sent -> TextButton(onDismiss) { Text("Zavřít") }
                // ForgotDialogMailSupport runs during composition, and its return value becomes
                // the click handler.
                vm.emailReset == false -> TextButton(onClick = ForgotDialogMailSupport(onDismiss, ctx)) { Text("Napsat podpoře") }
                else -> TextButton(onClick = send, enabled = !vm.busy && vm.emailReset == true) {
                    Text(if (vm.busy) "Odesílám…" else "Odeslat odkaz")
                }
            }
        },
        dismissButton = {
            if (!sent) TextButton(onDismiss) { Text("Zrušit") }
        },
    )
}

@Composable
private fun RegisterForm(vm: AppViewModel) {
    val ctx = LocalContext.current
    val focus = LocalFocusManager.current
    // Name, email, phone and consent survive recreation. Both passwords use plain remember and
    // come back empty.
    var name by rememberSaveable { mutableStateOf("") }
    var email by rememberSaveable { mutableStateOf("") }
    var phone by rememberSaveable { mutableStateOf("") }
    var pass by remember { mutableStateOf("") }
    var pass2 by remember { mutableStateOf("") }
    var agreed by rememberSaveable { mutableStateOf(false) }
    // tried hides every field error until the first submit attempt, so an untouched form shows no
    // red text.
    var tried by remember { mutableStateOf(false) }
    var err by remember { mutableStateOf<String?>(null) }

    // All errors are recomputed on every recomposition from the current text. The name is trimmed,
    // so " A " has length 1 and fails.
    val nameErr = if (name.trim().length < 2) "Zadejte jméno a příjmení." else null
    val emailErr = if (!isValidEmail(email)) "Zadejte platný e-mail." else null
    val phoneErr = if (!isValidPhone(phone)) "Zadejte telefon, např. +420 777 123 456." else null
    // The length counts characters as typed, so a 9-character password such as "123456789" fails
    // and a 10-character one passes.
    val passErr = if (pass.length < 10) "Heslo musí mít aspoň 10 znaků." else null
    // Two empty passwords are equal and pass this check. The length rule is what rejects them.
    val pass2Err = if (pass != pass2) "Hesla se neshodují." else null
    // Consent is part of validity, so a form with every field correct but no tick does not submit.
    val valid = nameErr == null && emailErr == null && phoneErr == null && passErr == null &&
        pass2Err == null && agreed

    // tried is set before the validity check, so a failed attempt still reveals every error at
    // once. Only a valid form clears focus and calls register, whose callback writes into err.
    val submit = {
        tried = true
        if (valid) {
            focus.clearFocus()
            vm.register(name, email, phone, pass) { err = it }
        }
    }

    Column(horizontalAlignment = Alignment.Start) {
        Text("Založte si účet", style = MaterialTheme.typography.headlineSmall)
        Text("Po registraci účet schválí administrátor — obvykle do jednoho dne.", color = MaterialTheme.colorScheme.onSurfaceVariant)
        Spacer(Modifier.height(18.dp))
        FormField(name, { name = it }, "Jméno a příjmení", error = if (tried) nameErr else null)
        Spacer(Modifier.height(8.dp))
        // Only email edits clear err. Changing any other field leaves a returned error on screen.
        FormField(email, { email = it; err = null }, "E-mail", keyboardType = KeyboardType.Email, error = if (tried) emailErr else null)
        Spacer(Modifier.height(8.dp))
        FormField(phone, { phone = it }, "Telefon (nepovinné)", keyboardType = KeyboardType.Phone, error = if (tried) phoneErr else null)
        Spacer(Modifier.height(8.dp))
        FormField(pass, { pass = it }, "Heslo", isPassword = true, error = if (tried) passErr else null, supportingText = "Aspoň 10 znaků.")
        Spacer(Modifier.height(8.dp))
        FormField(pass2, { pass2 = it }, "Heslo znovu", isPassword = true, imeAction = ImeAction.Done, onImeAction = submit, error = if (tried) pass2Err else null)

        Spacer(Modifier.height(8.dp))
        // The whole row is clickable, so tapping the label text toggles consent just like the
        // checkbox.
        Row(Modifier.clickable { agreed = !agreed }, verticalAlignment = Alignment.CenterVertically) {
            Checkbox(checked = agreed, onCheckedChange = { agreed = it })
            Text("Souhlasím se zpracováním osobních údajů", style = MaterialTheme.typography.bodyMedium)
        }
        // This launches whichever app handles the link.
        TextButton(onClick = { ctx.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(PRIVACY_URL))) }) {
            Text("Podmínky zpracování osobních údajů")
        }
        // The consent message follows the same tried gate as the field errors.
        if (tried && !agreed) {
            Text("Pro registraci je potřeba souhlas.", color = MaterialTheme.colorScheme.error)
        }
        err?.let { Text(it, color = MaterialTheme.colorScheme.error, modifier = Modifier.padding(top = 6.dp)) }
        Spacer(Modifier.height(12.dp))
        PrimaryButton("Zaregistrovat se", onClick = submit, modifier = Modifier.fillMaxWidth(), loading = vm.busy, primary = true)
    }
}

@Composable
fun PendingScreen(vm: AppViewModel, state: AuthState.Pending) {
    // msg holds the reply to the last status check and is local to this screen.
    var msg by remember { mutableStateOf<String?>(null) }
    Column(
        Modifier
            .fillMaxSize()
            .background(MaterialTheme.colorScheme.background)
            .statusBarsPadding()
            .navigationBarsPadding()
            .padding(28.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.Center,
    ) {
        Box(
            Modifier.size(104.dp).background(MaterialTheme.colorScheme.secondaryContainer, CircleShape),
            contentAlignment = Alignment.Center,
        ) {
            Icon(Icons.Outlined.HourglassTop, null, Modifier.size(52.dp), tint = MaterialTheme.colorScheme.secondary)
        }
        Spacer(Modifier.height(24.dp))
        Text("Účet čeká na schválení", style = MaterialTheme.typography.headlineSmall, textAlign = TextAlign.Center)
        Spacer(Modifier.height(10.dp))
        Text(
            "Registraci pro ${state.email} jsme přijali. Jakmile ji administrátor schválí, můžete se přihlásit. Obvykle to bývá do jednoho dne.",
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            textAlign = TextAlign.Center,
        )
        if (msg != null) {
            Spacer(Modifier.height(12.dp))
            // msg is a delegated var, so the earlier null check does not smart-cast it and !! is
            // needed.
            Text(msg!!, color = MaterialTheme.colorScheme.secondary)
        }
        Spacer(Modifier.height(28.dp))
        // msg is cleared before each check, so a repeated not-yet-approved result disappears while
        // the request runs and shows again afterwards. The callback passed to retryPending sets
        // that message.
        PrimaryButton("Zkontrolovat stav", onClick = {
            msg = null
            vm.retryPending { msg = "Zatím ještě neschváleno." }
        }, modifier = Modifier.fillMaxWidth(), loading = vm.busy)
        Spacer(Modifier.height(8.dp))
        // Going back is handed to the view model. This screen keeps no navigation state of its
        // own.
        TextButton(onClick = { vm.backToLogin() }) { Text("Zpět na přihlášení") }
    }
}
