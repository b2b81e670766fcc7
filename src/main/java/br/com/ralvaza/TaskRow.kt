/*
 * One open task of the Tasks tab: a check box that ticks the task off, its title, and under it the
 * note it lives in and its due date, worded as overdue when the date is before today. A tap on the
 * rest of the row opens the note.
 */
package br.com.ralvaza

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.material3.Checkbox
import androidx.compose.material3.ListItem
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.style.TextOverflow

/** Linha de tarefa aberta; [hoje] é a data de hoje em ISO (yyyy-MM-dd). */
@Composable
internal fun TaskRow(t: NoteTodo, hoje: String, onToggle: () -> Unit, onOpen: () -> Unit) {
    // The box shows ticked at once; the list reloads without the task after the vault is written.
    var feita by remember(t) { mutableStateOf(false) }
    // A board's task lives inside its package (`Casa.lnt/…`): the row names the board.
    val nota = DisplayName.ofPath(t.path.substringBefore(".lnt/")).name
    // ISO dates compare as text, so "2024-05-01" < "2024-05-02".
    val atrasada = t.due.isNotEmpty() && t.due < hoje
    ListItem(
        headlineContent = { Text(t.title, maxLines = 2, overflow = TextOverflow.Ellipsis) },
        modifier = Modifier.clickable(onClick = onOpen),
        supportingContent = {
            Column {
                Text(nota, maxLines = 1, overflow = TextOverflow.Ellipsis)
                if (t.due.isNotEmpty()) {
                    Text(
                        if (atrasada) stringResource(R.string.task_overdue_on, t.due)
                        else stringResource(R.string.task_due_on, t.due),
                        color = if (atrasada) MaterialTheme.colorScheme.error
                        else MaterialTheme.colorScheme.onSurfaceVariant,
                        style = MaterialTheme.typography.bodySmall,
                    )
                }
            }
        },
        leadingContent = {
            Checkbox(checked = feita, onCheckedChange = { if (!feita) { feita = true; onToggle() } })
        },
    )
}
