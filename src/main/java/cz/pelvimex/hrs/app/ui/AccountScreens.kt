package cz.pelvimex.hrs.app.ui

import android.content.Intent
import android.net.Uri
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.SegmentedButton
import androidx.compose.material3.SegmentedButtonDefaults
import androidx.compose.material3.SingleChoiceSegmentedButtonRow
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import cz.pelvimex.hrs.app.AppViewModel
import cz.pelvimex.hrs.app.BuildConfig

/** Theme choices: the value kept by setTheme and its label. */
private val THEMES = listOf("system" to "Systém", "light" to "Světlý", "dark" to "Tmavý")

/** Účet: profile, settings, app version and updates, support, logout and account deletion. */
@Composable
fun AccountScreen(vm: AppViewModel, padding: PaddingValues, onProfile: () -> Unit, onPassword: () -> Unit) {
    val ctx = LocalContext.current
    val open = { uri: String, action: String -> runCatching { ctx.startActivity(Intent(action, Uri.parse(uri))) } }
    var deleting by remember { mutableStateOf(false) }
    Column(
        Modifier.padding(padding).fillMaxSize().verticalScroll(rememberScrollState()).padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        Text("Účet", style = MaterialTheme.typography.headlineSmall)
        HrsCard(Modifier.fillMaxWidth()) {
            Column(verticalArrangement = Arrangement.spacedBy(4.dp)) {
                val me = vm.me
                Text(me?.fullName?.ifBlank { null } ?: "—", style = MaterialTheme.typography.titleLarge)
                Text(me?.email.orEmpty(), color = MaterialTheme.colorScheme.onSurfaceVariant)
                Text(me?.phone?.ifBlank { null } ?: "Telefon nevyplněn", color = MaterialTheme.colorScheme.onSurfaceVariant)
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    TextButton(onClick = onProfile) { Text("Upravit profil") }
                    TextButton(onClick = onPassword) { Text("Změnit heslo") }
                }
            }
        }
        HrsCard(Modifier.fillMaxWidth()) {
            Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                Text("Vzhled", style = MaterialTheme.typography.titleMedium)
                SingleChoiceSegmentedButtonRow(Modifier.fillMaxWidth()) {
                    THEMES.forEachIndexed { i, (mode, label) ->
                        SegmentedButton(
                            selected = vm.themeMode == mode,
                            onClick = { vm.setTheme(mode) },
                            shape = SegmentedButtonDefaults.itemShape(i, THEMES.size),
                            colors = segColors(),
                        ) { Text(label) }
                    }
                }
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Text("Upozornění na nové úkoly", modifier = Modifier.weight(1f))
                    Switch(checked = vm.notificationsEnabled, onCheckedChange = { vm.setNotifications(it) })
                }
            }
        }
        HrsCard(Modifier.fillMaxWidth()) {
            Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                Text("Aplikace", style = MaterialTheme.typography.titleMedium)
                Text("Verze ${BuildConfig.VERSION_NAME}", color = MaterialTheme.colorScheme.onSurfaceVariant)
                val update = vm.update
                if (update == null) {
                    OutlinedButton(onClick = { vm.checkUpdate() }) { Text("Zkontrolovat aktualizace") }
                } else {
                    Text("K dispozici je verze ${update.versionName}", style = MaterialTheme.typography.titleMedium)
                    if (update.notes.isNotBlank()) Text(update.notes, style = MaterialTheme.typography.bodyMedium)
                    PrimaryButton("Stáhnout aktualizaci", { open(update.apkUrl, Intent.ACTION_VIEW) }, primary = true)
                }
            }
        }
        HrsCard(Modifier.fillMaxWidth()) {
            Column(verticalArrangement = Arrangement.spacedBy(4.dp)) {
                Text("Podpora", style = MaterialTheme.typography.titleMedium)
                Text(SUPPORT_EMAIL, color = MaterialTheme.colorScheme.primary,
                    modifier = Modifier.clickable { open("mailto:$SUPPORT_EMAIL", Intent.ACTION_SENDTO) })
                Text(SUPPORT_PHONE, color = MaterialTheme.colorScheme.primary,
                    modifier = Modifier.clickable { open("tel:$SUPPORT_PHONE", Intent.ACTION_DIAL) })
            }
        }
        PrimaryButton("Odhlásit se", { vm.logout() }, Modifier.fillMaxWidth())
        TextButton(onClick = { deleting = true }, modifier = Modifier.align(Alignment.CenterHorizontally)) {
            Text("Zrušit účet", color = MaterialTheme.colorScheme.error)
        }
    }
    if (deleting) DeleteDialog(vm) { deleting = false }
}

/** Asks for the password before the account and its personal data are deleted. */
@Composable
private fun DeleteDialog(vm: AppViewModel, onDismiss: () -> Unit) {
    var pass by remember { mutableStateOf("") }
    var err by remember { mutableStateOf<String?>(null) }
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text("Zrušit účet?") },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                Text("Účet i vaše osobní údaje smažeme. Potvrďte to heslem.")
                FormField(pass, { pass = it; err = null }, "Heslo", isPassword = true, imeAction = ImeAction.Done, error = err)
            }
        },
        confirmButton = {
            TextButton(onClick = { vm.deleteAccount(pass) { err = it } }, enabled = pass.isNotEmpty() && !vm.busy) {
                Text("Smazat účet", color = MaterialTheme.colorScheme.error)
            }
        },
        dismissButton = { TextButton(onDismiss) { Text("Zpět") } },
    )
}

/** Name and phone, checked like the registration form; the e-mail is shown only. */
@Composable
fun ProfileScreen(vm: AppViewModel, onBack: () -> Unit) {
    var name by remember { mutableStateOf(vm.me?.fullName.orEmpty()) }
    var phone by remember { mutableStateOf(vm.me?.phone.orEmpty()) }
    var tried by remember { mutableStateOf(false) }
    var err by remember { mutableStateOf<String?>(null) }
    val nameErr = if (name.trim().length < 2) "Zadejte jméno a příjmení." else null
    val phoneErr = if (!isValidPhone(phone)) "Zadejte telefon, např. +420 777 123 456." else null
    val submit = {
        tried = true
        if (nameErr == null && phoneErr == null) vm.saveProfile(name, phone, onOk = onBack, onError = { err = it })
    }
    FormScreen("Profil", onBack) {
        Text(vm.me?.email.orEmpty(), color = MaterialTheme.colorScheme.onSurfaceVariant)
        FormField(name, { name = it }, "Jméno a příjmení", error = if (tried) nameErr else null)
        FormField(phone, { phone = it }, "Telefon (nepovinné)", keyboardType = KeyboardType.Phone,
            imeAction = ImeAction.Done, onImeAction = submit, error = if (tried) phoneErr else null)
        err?.let { Text(it, color = MaterialTheme.colorScheme.error) }
        PrimaryButton("Uložit", submit, Modifier.fillMaxWidth(), loading = vm.busy)
    }
}

/** Current password, then the new one twice (at least 10 characters, like registration). */
@Composable
fun PasswordScreen(vm: AppViewModel, onBack: () -> Unit) {
    var current by remember { mutableStateOf("") }
    var pass by remember { mutableStateOf("") }
    var pass2 by remember { mutableStateOf("") }
    var tried by remember { mutableStateOf(false) }
    var err by remember { mutableStateOf<String?>(null) }
    val currentErr = if (current.isEmpty()) "Zadejte současné heslo." else null
    val passErr = if (pass.length < 10) "Heslo musí mít aspoň 10 znaků." else null
    val pass2Err = if (pass != pass2) "Hesla se neshodují." else null
    val submit = {
        tried = true
        if (currentErr == null && passErr == null && pass2Err == null) {
            vm.changePassword(current, pass, onOk = onBack, onError = { err = it })
        }
    }
    FormScreen("Změna hesla", onBack) {
        FormField(current, { current = it; err = null }, "Současné heslo", isPassword = true, error = if (tried) currentErr else null)
        FormField(pass, { pass = it }, "Nové heslo", isPassword = true, supportingText = "Aspoň 10 znaků.", error = if (tried) passErr else null)
        FormField(pass2, { pass2 = it }, "Nové heslo znovu", isPassword = true, imeAction = ImeAction.Done,
            onImeAction = submit, error = if (tried) pass2Err else null)
        err?.let { Text(it, color = MaterialTheme.colorScheme.error) }
        PrimaryButton("Změnit heslo", submit, Modifier.fillMaxWidth(), loading = vm.busy)
    }
}

@Composable
private fun FormScreen(title: String, onBack: () -> Unit, content: @Composable () -> Unit) {
    Column(Modifier.fillMaxSize().imePadding()) {
        ScreenHeader(title, onBack)
        Column(
            Modifier.verticalScroll(rememberScrollState()).padding(horizontal = 20.dp, vertical = 8.dp),
            verticalArrangement = Arrangement.spacedBy(10.dp),
        ) { content() }
    }
}
