/*
 * Draws one row of a lazy list of choices for setting a cell's value, with a radio button next to
 * either a fixed label or a pill styled with the column's tone for that option. Tapping the row or
 * the radio button passes the option to onSave. The index must be within items.
 */
package br.com.ralvaza

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp

class CellEditItemContent(
    private val items: List<String>,
    private val onSave: (String) -> Unit,
    private val target: CellTarget,
    private val column: BaseColumn,
): @Composable (LazyItemScope, Int) -> Unit {

    @Composable
    override fun invoke(scope: LazyItemScope, index: Int) {
        // Read once so both click handlers save the same option.
        val option = items[index]
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .clickable { onSave(option) }
                .padding(vertical = 4.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // The option matching the cell's current (trimmed) value is shown as selected
            val selected = option == target.raw.trim()
            RadioButton(
                selected = selected,
                onClick = { onSave(option) },
            )
            // An empty option gets a fixed text label instead of an empty pill.
            if (option.isEmpty()) {
                Text(stringResource(R.string.base_group_empty))
            } else {
                Pill(cellText(column, option), column.tones[option])
            }
        }
    }

}
