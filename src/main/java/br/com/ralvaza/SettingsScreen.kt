/*
 * Renders the settings screen as a scrolling list of rows, each showing a current value and
 * opening a dialog when tapped. One saveable string, dialog, records which dialog is open: a row
 * sets it, the when block at the end draws the matching dialog, and picking or dismissing sets it
 * back to null; switch rows hand their copy over at once. Preferences come in through
 * AppSettingsStore.current and leave only as a copy passed to onApplyConfig. Language goes out
 * through onLang and the app lock through onBlock, the backup folder, interval and run go straight
 * through Backups, and the daily folder is set on the vault
 * and kept in DailyFolderPrefs. ChoiceDialog
 * serves every single-choice list, and DailyFolderDialog handles free-text entry.
 */
package br.com.ralvaza

import android.os.Build
import android.widget.Toast
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.selection.selectable
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.ListItem
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.unit.dp
import java.text.DateFormat
import java.util.Date
import kotlinx.coroutines.launch

/** Título de seção. */
@Composable
private fun SettingsHeader(text: String) {
    Text(
        text,
        color = MaterialTheme.colorScheme.primary,
        style = MaterialTheme.typography.titleSmall,
        modifier = Modifier.fillMaxWidth().padding(start = 16.dp, end = 16.dp, top = 20.dp, bottom = 4.dp)
    )
}

/** Linha com interruptor; a linha inteira alterna o valor. */
@Composable
private fun SettingsSwitch(
    title: String,
    subtitle: String,
    checked: Boolean,
    enabled: Boolean = true,
    onChange: (Boolean) -> Unit
) {
    // The whole row is selectable and toggles to !checked, while the Switch has no handler of its
    // own, so a tap changes the value once. Disabling the row also greys the switch.
    ListItem(
        headlineContent = { Text(title) },
        modifier = Modifier.selectable(
            selected = checked,
            enabled = enabled,
            role = Role.Switch,
            onClick = { onChange(!checked) }
        ),
        supportingContent = { Text(subtitle) },
        trailingContent = { Switch(checked = checked, onCheckedChange = null, enabled = enabled) }
    )
}

/** Linha que mostra o valor atual e abre a escolha ao tocar. */
@Composable
private fun SettingsChoiceRow(title: String, value: String, onClick: () -> Unit) {
    // The current value appears as supporting text under the title, and tapping anywhere on the
    // row calls onClick.
    ListItem(
        headlineContent = { Text(title) },
        modifier = Modifier.clickable(onClick = onClick),
        supportingContent = { Text(value) }
    )
}

/** Diálogo de escolha única entre [options] (valor, rótulo). */
@Composable
internal fun <T> ChoiceDialog(
    title: String,
    options: List<Pair<T, String>>,
    selected: T,
    onDismiss: () -> Unit,
    onPick: (T) -> Unit
) {
    // The confirm slot is empty because picking an option is itself the confirmation, and the only
    // button is Close.
    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = {},
        dismissButton = { TextButton(onClick = onDismiss) { Text(stringResource(R.string.close)) } },
        title = { Text(title) },
        text = {
            Column(Modifier.verticalScroll(rememberScrollState())) {
                // Options are drawn in list order. A radio is checked only when its value equals
                // selected with ==, so if selected matches no value, no radio is checked.
                for ((value, label) in options) {
                    // The full-width row, at least 48dp tall, takes the tap and the RadioButton
                    // role. The RadioButton itself has no onClick, so each tap reaches onPick just
                    // once.
                    Row(
                        Modifier.fillMaxWidth().heightIn(min = 48.dp)
                            .selectable(selected = value == selected, role = Role.RadioButton, onClick = { onPick(value) }),
                        verticalAlignment = Alignment.CenterVertically
                    ) {
                        RadioButton(selected = value == selected, onClick = null)
                        Text(label, Modifier.padding(start = 12.dp))
                    }
                }
            }
        }
    )
}

/** Tela de configurações. Recebe as preferências atuais e devolve as alteradas;
 *  o idioma tem um callback próprio, fora de [AppSettings]. */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun SettingsScreen(
    onBack: () -> Unit,
    onApplyConfig: (AppSettings) -> Unit,
    onLang: (String) -> Unit,
    /** Liga ou desliga a trava do app; a atividade verifica antes de ligar. */
    onBlock: (Boolean) -> Unit = {},
    /** Cofre da biblioteca atual, pra configurar a pasta do diário dele. */
    vault: Vault? = null,
    onCloud: () -> Unit = {}
) {
    val ctx = LocalContext.current
    val s = AppSettingsStore.current
    // This holds one of the literal keys matched in the when below, or null when no dialog is
    // open. Being saveable, the open dialog survives recreation of the screen.
    var dialog by rememberSaveable { mutableStateOf<String?>(null) }

    // Relido sempre que um diálogo abre ou fecha.
    val language = remember(dialog) { AppSettingsStore.language(ctx) }
    // The version is read once. A lookup failure or a null versionName leaves an empty string, so
    // the About row then shows no value.
    val version = remember { runCatching { ctx.packageManager.getPackageInfo(ctx.packageName, 0).versionName }.getOrNull() ?: "" }

    // getValue throws on a missing key, so every ThemeMode entry listed in the theme dialog needs
    // a label here.
    val themeName = mapOf(ThemeMode.System to stringResource(R.string.theme_system),
        ThemeMode.Light to stringResource(R.string.theme_light),
        ThemeMode.Dark to stringResource(R.string.theme_dark))
    val colorsName = mapOf(true to stringResource(R.string.colors_system),
        false to stringResource(R.string.colors_app))
    val openInName = mapOf(false to stringResource(R.string.open_reading),
        true to stringResource(R.string.open_editing))
    // This is read here in composition because lockName is a plain lambda and cannot call
    // stringResource itself.
    val immediately = stringResource(R.string.lock_immediately)
    // O valor vem em segundos; o rótulo é em minutos.
    val lockName = { seconds: Int ->
        if (seconds == 0) immediately
        else ctx.resources.getQuantityString(R.plurals.lock_after_minutes, seconds / 60, seconds / 60)
    }
    // This is the label for the empty language code, both in the row and as the first dialog
    // option.
    val systemLanguage = stringResource(R.string.language_system)
    // This scope is tied to this composition and sets the daily folder when its dialog saves.
    val scope = rememberCoroutineScope()

    // This is a snapshot of the backup state, not an observed value, so each Backups write below
    // is followed by a re-read to refresh the row.
    var backup by remember { mutableStateOf(Backups.state(ctx)) }
    var sending by remember { mutableStateOf(false) }
    // Keyed on vault, so a different vault starts from its own folder. It changes afterwards only
    // when a save succeeds.
    var dailyFolder by remember(vault) { mutableStateOf(vault?.dailyFolder ?: "") }

    val backupLabels = mapOf(0 to stringResource(R.string.backup_off),
        1 to stringResource(R.string.backup_daily), 7 to stringResource(R.string.backup_weekly))
    // Intervals with no label fall back to the label for 0. For example, 3 days would read as the
    // off label.
    fun backupName(days: Int): String = backupLabels[days] ?: backupLabels.getValue(0)

    val folderPicker = rememberLauncherForActivityResult(ActivityResultContracts.OpenDocumentTree()) { uri ->
        if (uri != null) {
            runCatching {
                Backups.setFolder(ctx, uri)
                // Escolher a pasta com o backup desligado já liga o envio diário.
                if (Backups.state(ctx).intervalDays == 0) Backups.setInterval(ctx, 1)
            }.onFailure { e ->
                Toast.makeText(ctx, ctx.getString(R.string.backup_failed, e.message ?: e.toString()), Toast.LENGTH_LONG).show()
            }
            backup = Backups.state(ctx)
        }
    }
    // An empty code or any code missing from LANGUAGES shows the system-language label.
    val languageName = { code: String -> AppSettings.LANGUAGES[code] ?: systemLanguage }

    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text(stringResource(R.string.settings_title)) },
                navigationIcon = {
                    IconButton(onClick = onBack) {
                        Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = null)
                    }
                }
            )
        }
    ) { padding ->
        Column(Modifier.padding(padding).verticalScroll(rememberScrollState())) {
            SettingsHeader(stringResource(R.string.settings_appearance))
            // Each row only sets the dialog key. The selection is applied later inside the
            // matching dialog.
            SettingsChoiceRow(stringResource(R.string.settings_theme), themeName.getValue(s.theme)) { dialog = "tema" }
            SettingsChoiceRow(stringResource(R.string.colors_title), colorsName.getValue(s.dynamicColor)) { dialog = "cores" }
            // The scale is shown as a percentage, so 110 reads "110%".
            SettingsChoiceRow(stringResource(R.string.text_size), "${s.textScale}%") { dialog = "tamanho" }
            SettingsChoiceRow(stringResource(R.string.settings_language), languageName(language)) { dialog = "idioma" }
            SettingsChoiceRow(stringResource(R.string.open_notes_in), openInName.getValue(s.openInEdit)) { dialog = "abrir" }
            SettingsSwitch(stringResource(R.string.keyboard_suggestions), stringResource(R.string.keyboard_suggestions_sub),
                s.keyboardSuggestions) { onApplyConfig(s.copy(keyboardSuggestions = it)) }
            // The daily folder row exists only when a vault is given, since the folder is stored
            // per vault.
            if (vault != null) {
                SettingsChoiceRow(stringResource(R.string.daily_folder_title), dailyFolder) { dialog = "diario" }
            }
            // Quick capture from outside the app: a pinned shortcut, and the tile where the SDK can ask for it.
            SettingsChoiceRow(stringResource(R.string.pin_capture), stringResource(R.string.pin_capture_sub)) {
                if (!pinCaptureShortcut(ctx)) Toast.makeText(ctx, R.string.pin_capture_unsupported, Toast.LENGTH_LONG).show()
            }
            if (CaptureEntry.canAskToAddTile(Build.VERSION.SDK_INT)) {
                SettingsChoiceRow(stringResource(R.string.add_capture_tile), stringResource(R.string.add_capture_tile_sub)) { askToAddCaptureTile(ctx) }
            }

            SettingsHeader(stringResource(R.string.sync_title))
            SettingsChoiceRow(stringResource(R.string.cloud_title), stringResource(R.string.cloud_row_sub), onClick = onCloud)
            SettingsSwitch(stringResource(R.string.auto_sync), stringResource(R.string.auto_sync_sub), s.autoSync) {
                onApplyConfig(s.copy(autoSync = it))
            }
            // Greyed out while auto-sync is off; its value is kept for when auto-sync comes back.
            SettingsSwitch(stringResource(R.string.wifi_only), stringResource(R.string.wifi_only_sub), s.wifiOnly,
                enabled = s.autoSync) { onApplyConfig(s.copy(wifiOnly = it)) }

            SettingsHeader(stringResource(R.string.settings_features))
            for ((f, title, sub) in listOf(
                Triple(Feature.Tasks, R.string.feature_tasks, R.string.feature_tasks_sub),
                Triple(Feature.Cards, R.string.feature_cards, R.string.feature_cards_sub),
                Triple(Feature.Audio, R.string.feature_audio, R.string.feature_audio_sub),
            )) {
                SettingsSwitch(stringResource(title), stringResource(sub), s.enabled(f)) { onApplyConfig(s.withFeature(f, it)) }
            }

            SettingsHeader(stringResource(R.string.privacy))
            SettingsSwitch(stringResource(R.string.secure_screen), stringResource(R.string.secure_screen_sub), s.secureScreen) {
                onApplyConfig(s.copy(secureScreen = it))
            }
            // The switch does not flip by itself: onBlock verifies first, and the new value comes
            // back through AppSettingsStore.current.
            SettingsSwitch(stringResource(R.string.app_lock), stringResource(R.string.app_lock_sub), s.appLock) { onBlock(it) }
            SettingsChoiceRow(stringResource(R.string.lock_after), lockName(s.lockAfter)) { dialog = "trancar" }

            SettingsHeader(stringResource(R.string.backup_title))
            SettingsChoiceRow(stringResource(R.string.backup_folder),
                if (backup.tree.isEmpty()) stringResource(R.string.backup_folder_none) else Backups.folderLabel(backup.tree)
            ) { folderPicker.launch(null) }
            // This row reads the local backup snapshot, not s, because the interval lives in
            // Backups rather than AppSettings.
            SettingsChoiceRow(stringResource(R.string.backup_every), backupName(backup.intervalDays)) { dialog = "backup" }
            if (backup.tree.isNotEmpty()) {
                // An error of the last run shows before its time; sending blocks a second run.
                SettingsChoiceRow(stringResource(R.string.backup_now), when {
                    sending -> stringResource(R.string.backup_running)
                    backup.lastError.isNotEmpty() -> stringResource(R.string.backup_failed, backup.lastError)
                    backup.lastMillis > 0 -> stringResource(R.string.backup_last,
                        DateFormat.getDateTimeInstance().format(Date(backup.lastMillis)), backup.lastCount.toString())
                    else -> stringResource(R.string.backup_never)
                }) {
                    if (!sending) {
                        sending = true
                        scope.launch {
                            Backups.runNow(ctx)
                            backup = Backups.state(ctx)
                            sending = false
                        }
                    }
                }
            }

            SettingsHeader(stringResource(R.string.about))
            SettingsChoiceRow(stringResource(R.string.about), version) { dialog = "sobre" }
        }
    }

    // One closure closes whichever dialog is open by clearing the key.
    val dismiss = { dialog = null }
    // A key with no branch here draws nothing.
    when (dialog) {
        "tema" -> ChoiceDialog(
            stringResource(R.string.settings_theme),
            ThemeMode.entries.map { it to themeName.getValue(it) },
            s.theme,
            dismiss
        ) { mode ->
            dialog = null
            // The theme and color picks call onApplyConfig only when the value actually changed.
            // The size, open-in and lock picks call it on every pick.
            if (mode != s.theme) onApplyConfig(s.copy(theme = mode))
        }
        "cores" -> ChoiceDialog(
            stringResource(R.string.colors_title),
            listOf(true, false).map { it to colorsName.getValue(it) },
            s.dynamicColor,
            dismiss
        ) { dyn ->
            dialog = null
            if (dyn != s.dynamicColor) onApplyConfig(s.copy(dynamicColor = dyn))
        }
        "tamanho" -> ChoiceDialog(
            stringResource(R.string.text_size),
            AppSettings.TEXT_SCALES.map { it to "$it%" },
            s.textScale,
            dismiss
        ) { pct ->
            dialog = null
            onApplyConfig(s.copy(textScale = pct))
        }
        "idioma" -> ChoiceDialog(
            stringResource(R.string.settings_language),
            listOf("" to systemLanguage) + AppSettings.LANGUAGES.map { (code, name) -> code to name },
            language,
            dismiss
        ) { code ->
            dialog = null
            // The empty code stands for the system language. Because language is remembered with
            // dialog as its key, clearing dialog on the line above makes it re-read from the
            // store.
            if (code != language) onLang(code)
        }
        "abrir" -> ChoiceDialog(
            stringResource(R.string.open_notes_in),
            listOf(false, true).map { it to openInName.getValue(it) },
            s.openInEdit,
            dismiss
        ) { edit ->
            dialog = null
            onApplyConfig(s.copy(openInEdit = edit))
        }
        "trancar" -> ChoiceDialog(
            stringResource(R.string.lock_after),
            AppSettings.LOCK_AFTER.map { it to lockName(it) },
            s.lockAfter,
            dismiss
        ) { seconds ->
            dialog = null
            onApplyConfig(s.copy(lockAfter = seconds))
        }
        "backup" -> ChoiceDialog(
            stringResource(R.string.backup_every),
            BackupRules.INTERVALS.map { it to backupName(it) },
            backup.intervalDays,
            dismiss
        ) { days ->
            dialog = null
            // The interval is written first and then re-read, so the row shows what Backups
            // actually stored.
            Backups.setInterval(ctx, days)
            backup = Backups.state(ctx)
        }
        "diario" -> {
            // vault is checked again because the saved key can still be "diario" after vault
            // becomes null. In that case nothing is drawn.
            if (vault != null) {
                // The dialog starts from the stored preference for this vault id, not from the
                // dailyFolder row state.
                val folder = DailyFolderPrefs.get(ctx, vault.id)
                DailyFolderDialog(
                    initial = folder,
                    onDismiss = dismiss,
                    onSave = { pasta, recusada ->
                        scope.launch {
                            // The save runs in a coroutine: the vault refuses an invalid folder by
                            // throwing. On success the preference is stored, the row text updates
                            // and the dialog closes; on failure recusada marks the field invalid
                            // and the dialog stays open.
                            val efetiva = runCatching { vault.setDailyFolder(pasta) }.getOrNull()
                            if (efetiva != null) {
                                DailyFolderPrefs.set(ctx, vault.id, pasta)
                                dailyFolder = efetiva
                                dialog = null
                            } else {
                                recusada()
                            }
                        }
                    }
                )
            }
        }
        "sobre" -> {
            // Licenses replaces the About key, so About closes while the notices are shown.
            // Dismissing the notices then returns to no dialog, not to About.
            AboutDialog(onDismiss = dismiss, onLicenses = { dialog = "licencas" })
        }
        "licencas" -> {
            NoticesDialog(onDismiss = dismiss)
        }
    }
}

/** Edita a pasta do diário; salvar vazio limpa. */
@Composable
private fun DailyFolderDialog(initial: String, onDismiss: () -> Unit, onSave: (String, () -> Unit) -> Unit) {
    // The typed text starts at initial and is saveable, so edits survive recreation. The error
    // flag is not saved.
    var typed by rememberSaveable { mutableStateOf(initial) }
    var failed by remember { mutableStateOf(false) }
    // Save sends DailyFolder.normalize(typed) with a callback that sets failed. EditDialog also
    // receives whether the text differs from initial.
    EditDialog(
        typed != initial,
        onDismiss,
        title = { Text(stringResource(R.string.daily_folder_title)) },
        text = {
            Column {
                OutlinedTextField(
                    value = typed,
                    onValueChange = { typed = it; failed = false },
                    modifier = Modifier.fillMaxWidth(),
                    isError = failed,
                    singleLine = true
                )
                // One line below the field switches between the hint and the invalid message, and
                // takes the error color when the save failed.
                Text(
                    stringResource(if (failed) R.string.daily_folder_invalid else R.string.daily_folder_hint),
                    modifier = Modifier.padding(top = 8.dp),
                    style = MaterialTheme.typography.bodySmall,
                    color = if (failed) MaterialTheme.colorScheme.error else MaterialTheme.colorScheme.onSurfaceVariant
                )
            }
        },
        confirmButton = {
            TextButton(onClick = { onSave(DailyFolder.normalize(typed)) { failed = true } }) {
                Text(stringResource(R.string.save))
            }
        },
        dismissButton = {
            // Só aparece quando há o que limpar.
            if (initial.isNotEmpty() || typed.isNotEmpty()) {
                // Clear saves an empty string through the same onSave path, so a rejected clear
                // also marks the field as failed.
                TextButton(onClick = { onSave("") { failed = true } }) {
                    Text(stringResource(R.string.clear))
                }
            }
        }
    )
}
