/*
 * The Tasks tab: the open to-dos of every note, grouped by due date into the buckets of
 * TaskBuckets (overdue, today, this week, later, no date). Each bucket shows its first rows and
 * can be opened in full. Ticking a task writes it through TaskItemContent, which counts the tick
 * in marcadas; the list reloads on each tick and on every change of rev. When the Tasks feature
 * is off, tasks inside boards are left out (AppSettings.visibleTasks).
 */
package br.com.ralvaza

import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import java.time.LocalDate

// Rows a closed bucket shows.
private const val POR_GRUPO = 5

/** Tela das tarefas abertas de todas as notas. */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun OpenTasksScreen(
    vault: Vault,
    rev: Int,
    onBack: () -> Unit,
    onOpenNote: (String) -> Unit,
    onToday: () -> Unit,
) {
    val ctx = LocalContext.current
    val scope = rememberCoroutineScope()
    // Counts ticks. TaskItemContent raises it, and because it is a key of the LaunchedEffect
    // below, each tick reloads the list.
    val marcadas = remember { mutableIntStateOf(0) }
    // Null means not loaded yet and shows LoadingScreen. A failed load sets an empty OpenTasks
    // instead, so the spinner never stays.
    var tarefas by remember { mutableStateOf<OpenTasks?>(null) }
    // Buckets opened in full, by name.
    var abertos by rememberSaveable { mutableStateOf(emptyList<String>()) }
    // Read on every recomposition, so grouping and the date handed to TaskItemContent (ISO form,
    // e.g. 2024-05-03) always agree.
    val hoje = LocalDate.now()

    // Restarts whenever vault, rev or marcadas change, cancelling any load still running. Settings
    // are loaded on each run, so a changed Tasks setting shows on the next reload.
    LaunchedEffect(vault, rev, marcadas.intValue) {
        tarefas = runCatching {
            AppSettings.visibleTasks(vault.openTasks(), AppSettingsStore.load(ctx))
        }.getOrDefault(OpenTasks(0, emptyList()))
    }

    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text(stringResource(R.string.open_tasks_title)) },
                navigationIcon = { BackAction(onBack) },
                actions = {
                    IconAction(R.drawable.tb_calendar_event, stringResource(R.string.open_tasks_today), onClick = onToday)
                },
            )
        },
    ) { pad ->
        val mod = Modifier.fillMaxSize().padding(pad)
        // Copied to a local val so the null check smart-casts; the delegated var cannot be.
        val t = tarefas
        when {
            t == null -> LoadingScreen()
            t.tasks.isEmpty() -> EmptyState(R.drawable.tb_square_check, stringResource(R.string.open_tasks_none), mod)
            else -> LazyColumn(mod) {
                for ((bucket, lista) in TaskBuckets.group(t.tasks, hoje)) {
                    // Buckets are remembered by enum name in a saveable list, so opened buckets
                    // survive recreation.
                    val aberto = bucket.name in abertos
                    // A closed bucket of 8 tasks shows 5; an opened one shows all 8.
                    val mostrar = if (aberto) lista else lista.take(POR_GRUPO)
                    // The "cab:", "t:" and "mais:" prefixes keep header, task and button keys from
                    // clashing within the one LazyColumn.
                    item(key = "cab:" + bucket.name) {
                        // The count is the bucket's full size, not the rows shown.
                        BucketHeader(bucket, lista.size)
                    }
                    // One TaskItemContent per bucket, built over the visible rows only, so the
                    // index i below points into mostrar.
                    val linha = TaskItemContent(mostrar, hoje.toString(), scope, vault, onOpenNote, marcadas)
                    // A task is keyed by its note path and line, so rows keep their identity when
                    // the bucket is opened or closed.
                    items(mostrar.size, key = { i -> "t:" + mostrar[i].path + ":" + mostrar[i].line }) { i ->
                        with(linha) { Content(i) }
                    }
                    // The toggle appears only above POR_GRUPO rows; a bucket of exactly 5 has
                    // none.
                    if (lista.size > POR_GRUPO) {
                        item(key = "mais:" + bucket.name) {
                            // Adds or removes the bucket's name in abertos; the label below
                            // follows the state at this composition.
                            TextButton(
                                onClick = {
                                    abertos = if (aberto) abertos - bucket.name else abertos + bucket.name
                                },
                                modifier = Modifier.padding(start = 8.dp),
                            ) {
                                Text(stringResource(if (aberto) R.string.open_tasks_fewer else R.string.open_tasks_all))
                            }
                        }
                    }
                }
                // The core sends at most 200 tasks; the rest are only counted.
                if (t.total > t.tasks.size) {
                    // Shows how many tasks the core counted but did not send, using t.total
                    // against the rows received.
                    item(key = "e-mais") { with(AndMoreItem(t)) { Content() } }
                }
            }
        }
    }
}

@Composable
private fun BucketHeader(bucket: TaskBuckets.Bucket, n: Int) {
    // Every bucket has a label; Today reuses the same string as the toolbar's today action.
    val nome = stringResource(
        when (bucket) {
            TaskBuckets.Bucket.Overdue -> R.string.bucket_overdue
            TaskBuckets.Bucket.Today -> R.string.open_tasks_today
            TaskBuckets.Bucket.Week -> R.string.bucket_week
            TaskBuckets.Bucket.Later -> R.string.bucket_later
            TaskBuckets.Bucket.NoDate -> R.string.bucket_no_date
        }
    )
    Row(
        Modifier.fillMaxWidth().padding(start = 16.dp, top = 16.dp, end = 16.dp, bottom = 4.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Only the overdue bucket's title uses the error color.
        Text(
            nome,
            style = MaterialTheme.typography.titleSmall,
            color = if (bucket == TaskBuckets.Bucket.Overdue) MaterialTheme.colorScheme.error
            else MaterialTheme.colorScheme.primary,
        )
        // The count follows the title after a leading space, in a smaller muted style.
        Text(
            " " + stringResource(R.string.bucket_count, n),
            style = MaterialTheme.typography.labelMedium,
            color = MaterialTheme.colorScheme.onSurfaceVariant,
        )
    }
}
