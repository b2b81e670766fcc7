/*
 * Turns the list returned by Nav.menu into dropdown items, each labelled from a string resource
 * and bound to an action. Choosing an item first closes the dropdown through menu. It then either
 * stores a dialog key in dialogo, calls a navigation callback, launches the import or export
 * launcher, or opens help with ctx.
 */
package br.com.ralvaza

import android.content.Context
import android.net.Uri
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import java.time.LocalDate

@Suppress("FunctionName")
internal class FolderMenuItems(
    private val cartoes: Boolean,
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
    private val menu: MutableState<Boolean>,
    private val dialogo: MutableState<String?>,
) {
    @Composable
    operator fun invoke(dropdownMenu: ColumnScope) {
        // The entry list depends on whether cards are enabled, which is passed to both Nav.tabs
        // and Nav.menu, and on whether Tasks is enabled, which is read fresh on each composition.
        for (entrada in Nav.menu(Nav.tabs(cartoes),
                cartoes, AppSettingsStore.current.enabled(Feature.Tasks)
            )) {
            // This when is an expression with no else branch, so it must cover every MenuEntry,
            // and a new entry needs a label here as well as an action below.
            DropdownMenuItem(text = { MenuLabel((when (entrada) {
                    MenuEntry.Template -> R.string.from_template
                    MenuEntry.NewFolder -> R.string.new_folder
                    MenuEntry.NewBoard -> R.string.new_board
                    MenuEntry.NewSecure -> R.string.new_secure
                    MenuEntry.Capture -> R.string.quick_capture
                    MenuEntry.Tags -> R.string.tags_title
                    MenuEntry.Review -> R.string.review_cards
                    MenuEntry.Sync -> R.string.sync_title
                    MenuEntry.Spaces -> R.string.spaces_title
                    MenuEntry.Trash -> R.string.trash_title
                    MenuEntry.Import -> R.string.import_zip
                    MenuEntry.Export -> R.string.export_zip
                    MenuEntry.Help -> R.string.help
                    MenuEntry.Settings -> R.string.settings_title
                }))
                },
                onClick = remember(
                    entrada, onTags, onReview, onSync, onSpaces, onTrash,
                    importar, exportar, spaceName, ctx, onSettings
                ) { {
                    // Clearing menu first collapses the dropdown in FolderTopBarActions before the
                    // item's own effect runs.
                    menu.value = false
                    when (entrada) {
                        // These five entries only put a key into dialogo, so showing the matching
                        // dialog depends on whatever reads that state.
                        MenuEntry.Template -> dialogo.value = "modelo"
                        MenuEntry.NewFolder -> dialogo.value = "pasta"
                        MenuEntry.NewBoard -> dialogo.value = "quadro"
                        MenuEntry.NewSecure -> dialogo.value = "sigilosa"
                        MenuEntry.Capture -> dialogo.value = "captura"
                        MenuEntry.Tags -> onTags()
                        MenuEntry.Review -> onReview()
                        MenuEntry.Sync -> onSync()
                        MenuEntry.Spaces -> onSpaces()
                        MenuEntry.Trash -> onTrash()
                        // The launcher's input here is the zip MIME type string.
                        MenuEntry.Import -> importar.launch("application/zip")
                        // The suggested file name is the space name, or "RalvaZa" when it is
                        // empty, followed by a space and today's ISO date. For example, spaceName
                        // "Work" gives "Work yyyy-MM-dd.zip" with the current date filled in.
                        MenuEntry.Export -> exportar.launch(
                            "${spaceName.ifEmpty { "RalvaZa" }} ${LocalDate.now()}.zip"
                        )
                        MenuEntry.Help -> openHelp(ctx)
                        MenuEntry.Settings -> onSettings()
                    }
                } }
            )
        }
    }
}
