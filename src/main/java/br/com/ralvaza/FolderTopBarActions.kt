/*
 * Emits the top app bar's action icons and the overflow dropdown they open. The taps here only
 * write shared state: the sort icon sets dialogo to "ordem" and the dots icon sets menu to true.
 * Setting menu to true expands the dropdown, whose items are built by FolderMenuItems.
 */
package br.com.ralvaza

import android.content.Context
import android.net.Uri
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.DropdownMenu
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.res.stringResource

@Suppress("FunctionName")
internal class FolderTopBarActions(
    private val relDir: String,
    private val onToday: () -> Unit,
    private val dialogo: MutableState<String?>,
    private val menu: MutableState<Boolean>,
    private val onTags: () -> Unit,
    private val onReview: () -> Unit,
    private val onSync: () -> Unit,
    private val onSpaces: () -> Unit,
    private val onTrash: () -> Unit,
    private val importar: ManagedActivityResultLauncher<String, Uri?>,
    private val exportar: ManagedActivityResultLauncher<String, Uri?>,
    private val spaceName: String,
    private val ctx: Context,
    private val onSettings: () -> Unit,
) {
    @Composable
    operator fun invoke(topAppBar: RowScope) {
        // The today icon appears only when relDir is non-empty, so with an empty relDir the sort
        // icon comes first.
        if (relDir.isNotEmpty()) {
            IconAction(R.drawable.tb_calendar_event, stringResource(R.string.today), onClick = onToday)
        }
        // remember keeps one lambda across recompositions instead of making a new one on each
        // pass.
        IconAction(R.drawable.tb_arrows_sort, stringResource(R.string.sort_by),
            onClick = remember { { dialogo.value = "ordem" } })
        IconAction(R.drawable.tb_dots, stringResource(R.string.more),
            onClick = remember { { menu.value = true } })
        // This setting is read again on every composition and handed to the menu items, so the
        // card entries follow its current value.
        val cartoes = AppSettingsStore.current.enabled(Feature.Cards)
        // Dismissing the dropdown resets menu to false, which collapses it until the dots icon is
        // tapped again.
        DropdownMenu(expanded = menu.value, onDismissRequest = remember { { menu.value = false } }) {
            FolderMenuItems(
                cartoes, onTags, onReview, onSync, onSpaces, onTrash,
                importar, exportar, spaceName, ctx, onSettings, menu, dialogo
            )(this)
        }
    }
}
