/*
 * The start of Home, above the files: quick actions (today, quick note, record, search), the sync
 * buttons that fit this space, and the collapsible sections of pinned items, recent notes and
 * open tasks. Each section remembers per vault whether it is open (HomeSections). Everything is
 * read again when rev changes, and after a task is ticked here.
 */
package br.com.ralvaza

import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.rememberScrollState
import androidx.compose.material3.AssistChip
import androidx.compose.material3.AssistChipDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.ListItem
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import java.io.File
import java.time.LocalDate

/** Quantas notas recentes e tarefas abertas a Home mostra. */
private const val RECENTES = 5
/**
 * TAREFAS is passed to vault.openTasks as its limit, while RECENTES trims the recent list here
 * with take.
 */
private const val TAREFAS = 5

/**
 * Every list below starts empty and both sync flags start false, so until the effect finishes the
 * first frame shows only the chips, with the sync setup chip in place of the sync-now buttons.
 */
@Composable
internal fun LazyItemScope.HomeHeader(
    vault: Vault,
    rev: Int,
    onToday: () -> Unit,
    onCapture: () -> Unit,
    onSync: () -> Unit,
    onOpenNote: (String) -> Unit,
    onRecord: () -> Unit,
    onSearch: () -> Unit,
    onAllTasks: () -> Unit,
    onOpen: (String, Boolean) -> Unit,
    onCloud: () -> Unit,
    onSyncNow: (SyncKind) -> Unit,
) {
    val ctx = LocalContext.current
    val scope = rememberCoroutineScope()
    // Settings are read once per composition; the audio chip follows this value.
    val s = AppSettingsStore.current
    // Pins carry whether they point at a folder, read from the disk with the list.
    var fixados by remember(vault) { mutableStateOf<List<Pair<String, Boolean>>>(emptyList()) }
    // Keying these on vault clears them when the vault changes, so one vault's items never show
    // while another's load.
    var recentes by remember(vault) { mutableStateOf<List<String>>(emptyList()) }
    var tarefas by remember(vault) { mutableStateOf<OpenTasks?>(null) }
    var git by remember(vault) { mutableStateOf(false) }
    var nuvem by remember(vault) { mutableStateOf(false) }
    // Ticking a task here bumps this, so the section reads the tasks again.
    val marcadas = remember { mutableIntStateOf(0) }
    // A change in vault, rev or marcadas cancels a running pass and starts a new one that reads
    // everything again.
    LaunchedEffect(vault, rev, marcadas.intValue) {
        fixados = Pins.list(ctx, vault.id).map { it to File(vault.root, it).isDirectory }
        // A failed read gives an empty list, which hides the recent section.
        recentes = runCatching { Recents.list(ctx, vault.id) }.getOrDefault(emptyList()).take(RECENTES)
        // A failure leaves tarefas null, which hides the tasks section the same way an empty list
        // does.
        tarefas = runCatching { AppSettings.visibleTasks(vault.openTasks(TAREFAS), AppSettingsStore.current) }.getOrNull()
        // A failing gitInfo counts as no repository, so the git sync chip stays hidden.
        git = runCatching { vault.gitInfo().repo }.getOrDefault(false)
        nuvem = CloudAutoSync.linked(ctx, vault)
    }

    Column {
        Row(
            Modifier.horizontalScroll(rememberScrollState()).padding(horizontal = 12.dp, vertical = 8.dp),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            HomeChip(R.drawable.tb_calendar_event, stringResource(R.string.today), onToday)
            HomeChip(R.drawable.tb_pencil, stringResource(R.string.home_jot), onCapture)
            if (s.enabled(Feature.Audio)) HomeChip(R.drawable.tb_microphone, stringResource(R.string.home_record), onRecord)
            HomeChip(R.drawable.tb_search, stringResource(R.string.search), onSearch)
            // One button per kind of sync this space has; with none, the way to set one up.
            if (git) HomeChip(R.drawable.tb_refresh, stringResource(R.string.sync_now)) { onSyncNow(SyncKind.Git) }
            if (nuvem) HomeChip(R.drawable.tb_cloud_upload, stringResource(R.string.cloud_sync_now)) { onSyncNow(SyncKind.Cloud) }
            // With git false and nuvem false only this setup chip shows; with both true the two
            // sync-now chips show and this one does not.
            if (!git && !nuvem) HomeChip(R.drawable.tb_refresh, stringResource(R.string.sync_title), onSync)
            // The cloud chip shows in every case, whatever sync is set up.
            HomeChip(R.drawable.tb_cloud_lock, stringResource(R.string.cloud_title), onCloud)
        }

        if (fixados.isNotEmpty()) {
            // The open state is only looked up once the section has something to show.
            val aberta = rememberSection(vault, HomeSections.PINS)
            SectionHeader(stringResource(R.string.pinned_section), fixados.size, aberta.value) { toggle(ctx, vault, HomeSections.PINS, aberta) }
            if (aberta.value) {
                for ((rel, pasta) in fixados) {
                    HomeLine(rel, pasta) { onOpen(rel, pasta) }
                }
            }
        }

        if (recentes.isNotEmpty()) {
            val aberta = rememberSection(vault, HomeSections.RECENT)
            SectionHeader(stringResource(R.string.recent_notes), recentes.size, aberta.value) { toggle(ctx, vault, HomeSections.RECENT, aberta) }
            if (aberta.value) {
                for (rel in recentes) {
                    HomeLine(rel, false) { onOpenNote(rel) }
                }
            }
        }

        val t = tarefas
        if (t != null && t.tasks.isNotEmpty()) {
            val aberta = rememberSection(vault, HomeSections.TASKS)
            // The count is t.total, so it can be larger than the number of rows listed below it.
            SectionHeader(stringResource(R.string.open_tasks_title), t.total, aberta.value) { toggle(ctx, vault, HomeSections.TASKS, aberta) }
            if (aberta.value) {
                // One helper serves every row and gets today's date as an ISO string; Content(i)
                // draws row i.
                val linhas = TaskItemContent(t.tasks, LocalDate.now().toString(), scope, vault, onOpenNote, marcadas)
                for (i in t.tasks.indices) {
                    with(linhas) { Content(i) }
                }
                // The tasks left out of the short list are counted, and All opens the whole list.
                if (t.total > t.tasks.size) with(AndMoreItem(t)) { Content() }
                // The button shows whenever the section is open, even when every task already fits
                // in the list.
                TextButton(onClick = onAllTasks, modifier = Modifier.padding(horizontal = 8.dp)) {
                    Text(stringResource(R.string.open_tasks_all))
                }
            }
        }
    }
}

@Composable
private fun HomeChip(icon: Int, label: String, onClick: () -> Unit) {
    // The icon has no content description, so the label is the chip's only text for accessibility.
    AssistChip(
        onClick = onClick,
        label = { Text(label) },
        leadingIcon = { Icon(painterResource(icon), contentDescription = null, modifier = Modifier.size(AssistChipDefaults.IconSize)) },
    )
}

/** Uma linha de fixado ou recente: ícone e nome de exibição. */
@Composable
private fun HomeLine(rel: String, pasta: Boolean, onClick: () -> Unit) {
    // The icon is picked from the last path segment and the folder flag; the title comes from
    // DisplayName.
    ListItem(
        headlineContent = { Text(DisplayName.ofPath(rel, pasta).name, maxLines = 1, overflow = TextOverflow.Ellipsis) },
        leadingContent = { Icon(painterResource(entryIcon(rel.substringAfterLast('/'), pasta)), contentDescription = null) },
        modifier = Modifier.clickable(onClick = onClick),
    )
}

@Composable
private fun rememberSection(vault: Vault, key: String): MutableState<Boolean> {
    val ctx = LocalContext.current
    // The stored value is read once per vault id and key; after that only toggle changes it.
    return remember(vault.id, key) { mutableStateOf(HomeSections.isOpen(ctx, vault.id, key)) }
}

/**
 * The in-memory state flips first so the screen updates at once, then the new value is stored so a
 * later rememberSection reads it back.
 */
private fun toggle(ctx: android.content.Context, vault: Vault, key: String, aberta: MutableState<Boolean>) {
    aberta.value = !aberta.value
    HomeSections.setOpen(ctx, vault.id, key, aberta.value)
}
