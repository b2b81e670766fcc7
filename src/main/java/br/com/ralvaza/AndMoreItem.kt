/*
 * Renders one lazy-list row saying how many open tasks were left out of the shown list, using the
 * total and the tasks actually held.
 */
package br.com.ralvaza

import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp

/** Linha informando quantas tarefas abertas ficaram de fora da lista. */
class AndMoreItem(private val openTasks: OpenTasks) {
    @Composable
    fun LazyItemScope.Content() {
        // The count is the total minus the tasks held; for example, a total of 12 with 5 tasks
        // passes 7 as the string's format argument.
        Text(
            stringResource(R.string.and_more, openTasks.total - openTasks.tasks.size),
            modifier = Modifier.padding(16.dp),
            color = MaterialTheme.colorScheme.onSurfaceVariant,
        )
    }
}
