/*
 * Renders one row of the cloud trash list. It shows the file at the given index with its display
 * name, its folder, a short date-time stamp and a size text. The trailing restore button hands the
 * shared busy flag and reload counter to restoreTrashFile, together with the file and both
 * callbacks. The button is disabled while the busy flag is set.
 */
package br.com.ralvaza

import android.content.Context
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.ListItem
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.res.stringResource
import kotlinx.coroutines.CoroutineScope
import java.text.DateFormat
import java.util.Date

internal class CloudTrashItemContent(
	private val items: List<CloudTrashFile>,
	private val ctx: Context,
	private val scope: CoroutineScope,
	private val vault: Vault,
	private val onFilesChanged: () -> Unit,
	private val onRestored: () -> Unit,
	private val ocupado: MutableState<Boolean>,
	private val recarga: MutableIntState
) {
	@Composable
	fun invoke(itemScope: LazyItemScope, index: Int) {
		// get throws IndexOutOfBoundsException when index falls outside the list.
		val f: CloudTrashFile = items.get(index);
		val parts = DisplayName.ofPath(f.path);
		val pasta = TrashRules.folderOf(f.path);
		// Style 3 for both date and time is DateFormat.SHORT in the default locale; Date reads
		// whenAt as epoch milliseconds.
		val quando = DateFormat.getDateTimeInstance(3, 3).format(
			Date(f.whenAt)
		);
		val tamanho = cloudSizeText(ctx, f.size);
		ListItem(
			headlineContent = { trashHeadline(parts) },
			supportingContent = { trashSupporting(pasta, quando, tamanho) },
			trailingContent = {
				// Botão de restaurar, desabilitado enquanto outra operação estiver em andamento
				val enabled = !ocupado.value;
				IconAction(
					R.drawable.tb_arrow_back_up,
					stringResource(R.string.trash_restore),
					enabled,
					remember(scope, ctx, vault, f, onFilesChanged, onRestored) { {
						// The click lambda is remembered and rebuilt only when scope, ctx, vault,
						// the file or either callback changes.
						restoreTrashFile(scope, ocupado, ctx, onFilesChanged, onRestored, vault, f, recarga);
					} }
				);
			}
		);
	}
}
