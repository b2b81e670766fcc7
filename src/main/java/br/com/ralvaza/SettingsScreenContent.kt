/*
 * Draws the app's settings page as a scrolling list of headed rows, with one dialog at a time laid
 * over it. Most rows read from the immutable AppSettings passed in and report edits by handing a
 * changed copy to onChange, so a row only shows a new value once the caller passes updated
 * settings back. Backup folder, interval and run results live in local state loaded from and saved
 * through Backups, and the daily capture folder goes through the optional Vault. Taps set the
 * dialogo key, and the when block after the Scaffold picks the dialog for that key; each dialog
 * clears the key to close itself.
 */
package br.com.ralvaza

import android.content.Intent
import android.os.Build
import android.widget.Toast
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AppCompatDelegate
import androidx.compose.foundation.Image
import androidx.compose.foundation.clickable
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.ListItem
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import java.util.Locale
import kotlinx.coroutines.launch

/**
 * Stateless with respect to AppSettings: it never stores the settings it edits, so every onChange
 * call builds its copy from the settings of the current composition, and a caller that ignores
 * onChange leaves the switches and rows unchanged.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun SettingsScreen(
    settings: AppSettings,
    onChange: (AppSettings) -> Unit,
    onBack: () -> Unit,
    versao: String,
    onOpenLicenses: () -> Unit = {},
    onCloud: () -> Unit = {},
    onAppLock: (Boolean) -> Unit = {},
    vault: Vault? = null
) {
    val ctx = LocalContext.current
    // Bound to this composable, so a manual backup launched from here is cancelled if the screen
    // leaves composition before it finishes.
    val scope = rememberCoroutineScope()
    // Holds the key of the open dialog, such as "tema" or "backup"; null means no dialog, and only
    // one can be open because there is a single key.
    var dialogo by remember { mutableStateOf<String?>(null) }
    // Loaded once when the screen enters composition and then kept in sync by hand: written after
    // a folder or interval choice and reloaded after a manual run.
    var backup by remember { mutableStateOf(Backups.loadState(ctx)) }
    var fazendoBackup by remember { mutableStateOf(false) }
    // Starts empty when no vault is given; in that case the daily folder row is never shown.
    var pastaDiario by remember { mutableStateOf(vault?.captureFolder() ?: "") }

    // These maps serve both as the summary text under a row and as the option labels in
    // ChoiceDialog; getValue throws on a missing key, so every value the setting can take needs an
    // entry.
    val nomeTema = mapOf(
        ThemeMode.SYSTEM to stringResource(R.string.theme_system),
        ThemeMode.LIGHT to stringResource(R.string.theme_light),
        ThemeMode.DARK to stringResource(R.string.theme_dark)
    )
    val nomeCores = mapOf(
        true to stringResource(R.string.colors_dynamic),
        false to stringResource(R.string.colors_app)
    )
    val nomeAbrir = mapOf(
        true to stringResource(R.string.open_in_edit),
        false to stringResource(R.string.open_in_read)
    )
    // An empty tag list means no app-specific locale is set, which nomeIdioma shows as the system
    // language.
    val idioma = AppCompatDelegate.getApplicationLocales().toLanguageTags()
    // A non-empty tag is named in its own language, so for example "pt-BR" gets a Portuguese
    // display name whatever the current locale is.
    val nomeIdioma: (String) -> String = { tag ->
        if (tag.isEmpty()) ctx.getString(R.string.language_system)
        else Locale.forLanguageTag(tag).let { it.getDisplayName(it) }
    }
    // lockAfter is in seconds and is shown in whole minutes by integer division: 300 gives 5 and
    // 1800 gives 30, while 0 gets its own wording.
    val nomeTrancar: (Int) -> String = { seg ->
        if (seg == 0) ctx.getString(R.string.lock_immediately)
        else ctx.getString(R.string.lock_after_minutes, seg / 60)
    }
    // An interval of 0 days is shown as manual-only backup; any other value, such as 7, fills the
    // every-N-days text.
    val nomeIntervalo: (Int) -> String = { dias ->
        if (dias == 0) ctx.getString(R.string.backup_manual)
        else ctx.getString(R.string.backup_every_days, dias)
    }

    // Lets the user pick a document tree for backups; a null uri means the picker was cancelled,
    // and then the current state is left alone.
    val escolhePasta = rememberLauncherForActivityResult(
        ActivityResultContracts.OpenDocumentTree()
    ) { uri ->
        if (uri != null) {
            try {
                // Asks for read and write access that persists, so the folder stays usable after
                // the app restarts; if this call throws, the exception is dropped and the folder
                // is still recorded.
                ctx.contentResolver.takePersistableUriPermission(
                    uri,
                    Intent.FLAG_GRANT_READ_URI_PERMISSION or Intent.FLAG_GRANT_WRITE_URI_PERMISSION
                )
            } catch (_: Exception) {}
            // Storing the tree makes the folder row show its label and brings up the interval and
            // save-now rows, which depend on a non-empty tree.
            backup = backup.copy(tree = uri.toString())
            Backups.saveState(ctx, backup)
        }
    }

    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text(stringResource(R.string.settings_title)) },
                navigationIcon = {
                    IconButton(onClick = onBack) {
                        Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = stringResource(R.string.back))
                    }
                }
            )
        }
    ) { pad ->
        Column(
            modifier = Modifier
                .fillMaxSize()
                .padding(pad)
                .verticalScroll(rememberScrollState())
        ) {
            SettingsHeader(stringResource(R.string.settings_appearance))
            SettingsChoiceRow(stringResource(R.string.settings_theme), nomeTema.getValue(settings.theme),
                onClick = { dialogo = "tema" })
            // Dynamic colours are offered only from Android 12 (API 31) up; below that the row is
            // hidden and settings.dynamicColor is never changed here.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                SettingsChoiceRow(stringResource(R.string.colors_title), nomeCores.getValue(settings.dynamicColor),
                    onClick = { dialogo = "cores" })
            }
            // textScale is a whole percentage, so 110 is shown as "110%".
            SettingsChoiceRow(stringResource(R.string.text_size), "${settings.textScale}%",
                onClick = { dialogo = "tamanho" })

            SettingsHeader(stringResource(R.string.settings_language))
            SettingsChoiceRow(stringResource(R.string.settings_language), nomeIdioma(idioma),
                onClick = { dialogo = "idioma" })

            // Ajustes do editor de notas.
            SettingsHeader(stringResource(R.string.settings_editor))
            SettingsChoiceRow(stringResource(R.string.open_notes_in), nomeAbrir.getValue(settings.openInEdit),
                onClick = { dialogo = "abrir" })
            SettingsSwitch(
                stringResource(R.string.keyboard_suggestions),
                stringResource(R.string.keyboard_suggestions_sub),
                settings.keyboardSuggestions
            ) { onChange(settings.copy(keyboardSuggestions = it)) }

            // Ajustes de sincronização.
            SettingsHeader(stringResource(R.string.sync_title))
            SettingsChoiceRow(stringResource(R.string.cloud_title), stringResource(R.string.cloud_row_sub), onClick = onCloud)
            SettingsSwitch(
                stringResource(R.string.auto_sync),
                stringResource(R.string.auto_sync_sub),
                settings.autoSync
            ) { onChange(settings.copy(autoSync = it)) }
            // Greyed out while auto sync is off, but its stored value stays as it was and applies
            // again when auto sync is turned back on.
            SettingsSwitch(
                stringResource(R.string.wifi_only),
                stringResource(R.string.wifi_only_sub),
                settings.wifiOnly,
                enabled = settings.autoSync
            ) { onChange(settings.copy(wifiOnly = it)) }
            // Large attachments on demand are only offered when a cloud account may exist.
            if (remember { Cloud.mayHaveAccount(ctx) }) {
                // The account check is wrapped in remember, so it runs once per entry into
                // composition and is not repeated on every recomposition.
                SettingsSwitch(
                    stringResource(R.string.on_demand_large),
                    stringResource(R.string.on_demand_large_sub),
                    settings.onDemandLarge
                ) { onChange(settings.copy(onDemandLarge = it)) }
            }

            // Quick capture: a home-screen shortcut, plus a Quick Settings tile
            // where the system lets the app ask for one.
            SettingsHeader(stringResource(R.string.settings_quick_capture))
            // The daily folder row needs the vault, since both reading and saving the folder go
            // through it.
            if (vault != null) {
                SettingsChoiceRow(
                    stringResource(R.string.daily_folder),
                    stringResource(R.string.daily_folder_sub, pastaDiario),
                    onClick = { dialogo = "diario" }
                )
            }
            SettingsChoiceRow(
                stringResource(R.string.pin_capture),
                stringResource(R.string.pin_capture_sub),
                onClick = {
                    if (!pinCaptureShortcut(ctx)) {
                        // pinCaptureShortcut reports false when no shortcut could be requested,
                        // and only then does the user get this notice.
                        Toast.makeText(ctx, R.string.pin_capture_unsupported, Toast.LENGTH_LONG).show()
                    }
                }
            )
            // Decided from the SDK level alone, so the tile row is either shown or hidden for the
            // whole time the screen is open.
            if (CaptureEntry.canAskToAddTile(Build.VERSION.SDK_INT)) {
                SettingsChoiceRow(
                    stringResource(R.string.add_capture_tile),
                    stringResource(R.string.add_capture_tile_sub),
                    onClick = { askToAddCaptureTile(ctx) }
                )
            }

            // Optional features the user can switch off.
            SettingsHeader(stringResource(R.string.settings_features))
            // Feature toggles go through enabled and withFeature rather than separate fields, so
            // each switch changes one feature and leaves the other settings as they are.
            SettingsSwitch(
                stringResource(R.string.feature_tasks),
                stringResource(R.string.feature_tasks_sub),
                settings.enabled(Feature.Tasks)
            ) { onChange(settings.withFeature(Feature.Tasks, it)) }
            SettingsSwitch(
                stringResource(R.string.feature_cards),
                stringResource(R.string.feature_cards_sub),
                settings.enabled(Feature.Cards)
            ) { onChange(settings.withFeature(Feature.Cards, it)) }
            SettingsSwitch(
                stringResource(R.string.feature_audio),
                stringResource(R.string.feature_audio_sub),
                settings.enabled(Feature.Audio)
            ) { onChange(settings.withFeature(Feature.Audio, it)) }

            // Privacy: secure screen and app lock.
            SettingsHeader(stringResource(R.string.privacy))
            SettingsSwitch(
                stringResource(R.string.secure_screen),
                stringResource(R.string.secure_screen_sub),
                settings.secureScreen
            ) { onChange(settings.copy(secureScreen = it)) }
            // Unlike the other switches this one does not call onChange; the change goes to
            // onAppLock, and the switch only flips once the caller passes settings with appLock
            // changed.
            SettingsSwitch(
                stringResource(R.string.app_lock),
                stringResource(R.string.app_lock_sub),
                settings.appLock,
                ao = { onAppLock(it) }
            )
            // The delay row is shown only while app lock is on, but lockAfter itself is kept when
            // the lock is turned off.
            if (settings.appLock) {
                SettingsChoiceRow(
                    stringResource(R.string.lock_after),
                    nomeTrancar(settings.lockAfter),
                    onClick = { dialogo = "trancar" }
                )
            }

            SettingsHeader(stringResource(R.string.backup_title))
            Text(
                stringResource(R.string.backup_sub),
                modifier = Modifier.padding(horizontal = 16.dp),
                style = MaterialTheme.typography.bodySmall
            )
            // With no folder chosen, the row shows a placeholder and is the only backup control;
            // tapping it opens the tree picker with no starting location.
            SettingsChoiceRow(
                stringResource(R.string.backup_folder),
                if (backup.tree.isEmpty()) stringResource(R.string.backup_folder_none)
                else Backups.folderLabel(backup.tree),
                onClick = { escolhePasta.launch(null) }
            )
            if (backup.tree.isNotEmpty()) {
                SettingsChoiceRow(
                    stringResource(R.string.backup_every),
                    nomeIntervalo(backup.intervalDays),
                    onClick = { dialogo = "backup" }
                )
                ListItem(
                    headlineContent = { Text(stringResource(R.string.backup_save_now)) },
                    supportingContent = {
                        if (fazendoBackup) {
                            Row(verticalAlignment = Alignment.CenterVertically) {
                                CircularProgressIndicator(
                                    strokeWidth = 2.dp,
                                    modifier = Modifier.height(16.dp)
                                )
                                Text(
                                    stringResource(R.string.backup_running),
                                    modifier = Modifier.padding(start = 8.dp),
                                    style = MaterialTheme.typography.bodySmall
                                )
                            }
                        } else {
                            // A saved error takes precedence over the last success, so a failed
                            // run hides the last good backup; with neither an error nor a
                            // timestamp above 0, no line is shown.
                            val state = backup
                            val text = when {
                                state.lastError.isNotEmpty() -> stringResource(
                                    R.string.backup_failed, state.lastError
                                )
                                state.lastAt > 0L -> stringResource(
                                    R.string.backup_last, Backups.formatTime(state.lastAt), state.lastPath
                                )
                                else -> ""
                            }
                            if (text.isNotEmpty()) {
                                Text(text, style = MaterialTheme.typography.bodySmall)
                            }
                        }
                    },
                    modifier = Modifier.clickable(enabled = !fazendoBackup) {
                        // Setting this flag first turns off the click and shows the spinner, so a
                        // second tap cannot start another run while one is in progress.
                        fazendoBackup = true
                        scope.launch {
                            // The run gets the backup state as it is at the time of the tap; the
                            // result is null when nothing was saved.
                            val saved = Backups.runBackup(ctx, backup)
                            // Reloaded from storage so that the row and the message below show
                            // whatever state the run left saved, including any error.
                            backup = Backups.loadState(ctx)
                            fazendoBackup = false
                            // A successful run is summed up as notes/attachments/folders counts,
                            // such as "12/3/2", plus size and path; otherwise the saved error is
                            // shown, or the fallback text when the error is empty.
                            val msg = if (saved != null) ctx.getString(
                                R.string.backup_done,
                                "${saved.notes}/${saved.attachments}/${saved.folders}",
                                Backups.humanSize(saved.bytes),
                                saved.path
                            ) else backup.lastError.ifEmpty { ctx.getString(R.string.backup_none) }
                            Toast.makeText(ctx, msg, Toast.LENGTH_LONG).show()
                        }
                    }
                )
            }

            SettingsHeader(stringResource(R.string.about))
            // Tapping the name and logo row opens help; the version row opens the about dialog
            // instead.
            ListItem(
                headlineContent = {
                    Text(stringResource(R.string.app_name))
                    Image(
                        painter = painterResource(R.drawable.ralvaza_logo),
                        contentDescription = stringResource(R.string.app_name),
                        modifier = Modifier.padding(start = 8.dp).height(20.dp)
                    )
                },
                modifier = Modifier.clickable { openHelp(ctx) }
            )
            ListItem(
                headlineContent = { Text(stringResource(R.string.version)) },
                modifier = Modifier.clickable { dialogo = "sobre" },
                supportingContent = { Text(versao) }
            )
            ListItem(
                headlineContent = { Text(stringResource(R.string.open_source_licences)) },
                modifier = Modifier.clickable { dialogo = "licencas" }
            )
            HorizontalDivider()
        }
    }

    // Drawn after the Scaffold so that the chosen dialog sits over the list. Choice dialogs close
    // on a pick, while the text size slider stays open and applies each 10% step between 80 and
    // 150 at once. Backup intervals of 0, 1, 7 and 30 days are saved through Backups rather than
    // onChange, and lock delays are seconds from 0 to 1800. A language pick also calls onBack, so
    // the user leaves this screen after it.
    when (dialogo) {
        "tema" -> ChoiceDialog(
            stringResource(R.string.settings_theme),
            listOf(ThemeMode.SYSTEM, ThemeMode.LIGHT, ThemeMode.DARK),
            settings.theme,
            nomeTema,
            onChange = { onChange(settings.copy(theme = it)); dialogo = null },
            onDismiss = { dialogo = null }
        )
        "cores" -> ChoiceDialog(
            stringResource(R.string.colors_title),
            listOf(true, false),
            settings.dynamicColor,
            nomeCores,
            onChange = { onChange(settings.copy(dynamicColor = it)); dialogo = null },
            onDismiss = { dialogo = null }
        )
        "tamanho" -> SliderDialog(
            title = stringResource(R.string.text_size),
            value = settings.textScale.toFloat(),
            min = 80f,
            max = 150f,
            step = 10,
            label = { "${it.toInt()}%" },
            onChange = { onChange(settings.copy(textScale = it.toInt())) },
            onDismiss = { dialogo = null }
        )
        "abrir" -> ChoiceDialog(
            stringResource(R.string.open_notes_in),
            listOf(true, false),
            settings.openInEdit,
            nomeAbrir,
            onChange = { onChange(settings.copy(openInEdit = it)); dialogo = null },
            onDismiss = { dialogo = null }
        )
        "backup" -> ChoiceDialog(
            stringResource(R.string.backup_every),
            listOf(0, 1, 7, 30),
            backup.intervalDays,
            nomeIntervalo,
            onChange = {
                backup = backup.copy(intervalDays = it)
                Backups.saveState(ctx, backup)
                dialogo = null
            },
            onDismiss = { dialogo = null }
        )
        "trancar" -> ChoiceDialog(
            stringResource(R.string.lock_after),
            listOf(0, 60, 300, 900, 1800),
            settings.lockAfter,
            nomeTrancar,
            onChange = { onChange(settings.copy(lockAfter = it)); dialogo = null },
            onDismiss = { dialogo = null }
        )
        "diario" -> {
            // On confirm the folder goes to the vault and is also copied into pastaDiario, so the
            // row shows the new name without reading the vault again.
            TextInputDialog(
                title = stringResource(R.string.daily_folder),
                label = stringResource(R.string.daily_folder_label),
                initial = pastaDiario,
                hint = ctx.getString(R.string.daily_default_folder),
                onConfirm = { folder ->
                    vault?.setCaptureFolder(folder)
                    pastaDiario = folder
                    dialogo = null
                },
                onDismiss = { dialogo = null }
            )
        }
        "idioma" -> ChoiceDialog(
            title = stringResource(R.string.settings_language),
            options = LanguageManager.SUPPORTED,
            selected = idioma,
            labels = nomeIdioma,
            onChange = {
                LanguageManager.setLanguage(it)
                dialogo = null; onBack()
            },
            onDismiss = { dialogo = null }
        )
        "sobre" -> SobreDialog(etiquetaVersao = versao, ao = { dialogo = null })
        "licencas" -> LaunchedEffect(Unit) {
            // The effect runs after composition, so onOpenLicenses is never called while
            // composing; clearing the key first removes the effect, which lets a later tap on the
            // row run it again.
            dialogo = null
            onOpenLicenses()
        }
    }
}

@Composable
private fun SettingsHeader(text: String) {
    // Section titles use the primary colour and titleSmall to stand apart from the rows below
    // them.
    Text(
        text,
        modifier = Modifier.padding(horizontal = 16.dp, vertical = 8.dp),
        color = MaterialTheme.colorScheme.primary,
        style = MaterialTheme.typography.titleSmall
    )
}

/** A row with a title and a value underneath; tapping it calls [onClick]. */
@Composable
private fun SettingsChoiceRow(title: String, value: String, onClick: () -> Unit) {
    // The whole row is the tap target, and the current value is shown in the primary colour under
    // the title.
    ListItem(
        headlineContent = { Text(title) },
        supportingContent = { Text(value, color = MaterialTheme.colorScheme.primary) },
        modifier = Modifier.clickable(onClick = onClick)
    )
}

/** A labelled switch row. */
@Composable
private fun SettingsSwitch(
    title: String,
    subtitle: String,
    checked: Boolean,
    enabled: Boolean = true,
    ao: (Boolean) -> Unit
) {
    // Only the switch reacts to touch; the row is not clickable, and enabled greys out the switch
    // alone while the texts stay as they are.
    ListItem(
        headlineContent = { Text(title) },
        supportingContent = { Text(subtitle) },
        trailingContent = {
            Switch(checked = checked, onCheckedChange = ao, enabled = enabled)
        }
    )
}
