/*
 * Builds a Material 3 top app bar by giving its title slot to FolderTopBarTitle and its actions
 * slot to FolderTopBarActions, passing each the callbacks and state this class was built with. The
 * dialogo and menu state objects are only forwarded here, so both helpers work on the same
 * instances.
 */
package br.com.ralvaza

import androidx.compose.material3.ExperimentalMaterial3Api
import android.content.Context
import android.net.Uri
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

@Suppress("FunctionName")
internal class FolderTopBar(
    private val relDir: String,
    private val onSpaces: () -> Unit,
    private val spaceName: String,
    private val onToday: () -> Unit,
    private val dialogo: MutableState<String?>,
    private val menu: MutableState<Boolean>,
    private val onTags: () -> Unit,
    private val onReview: () -> Unit,
    private val onSync: () -> Unit,
    private val onTrash: () -> Unit,
    private val importar: ManagedActivityResultLauncher<String, Uri?>,
    private val exportar: ManagedActivityResultLauncher<String, Uri?>,
    private val ctx: Context,
    private val onSettings: () -> Unit,
) {
    /**
     * Calling the instance emits the bar, and a new helper object is built for each slot on every
     * composition.
     */
    @OptIn(ExperimentalMaterial3Api::class)
    @Composable
    operator fun invoke() {
        // The actions lambda runs with RowScope as its receiver, and that receiver is passed on
        // explicitly so the helper can place its icons in the bar's row.
        TopAppBar(
            title = { FolderTopBarTitle(relDir, onSpaces, spaceName)() },
            actions = {
                FolderTopBarActions(
                    relDir, onToday, dialogo, menu, onTags, onReview, onSync,
                    onSpaces, onTrash, importar, exportar, spaceName, ctx, onSettings
                )(this)
            }
        )
    }
}
