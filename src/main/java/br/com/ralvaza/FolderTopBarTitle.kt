/*
 * The title of the folder screen's top bar. At the root it names the space and a tap opens the
 * spaces list; inside a folder it shows the folder's display name.
 */
package br.com.ralvaza

import androidx.compose.foundation.clickable
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.style.TextOverflow

@Suppress("FunctionName")
internal class FolderTopBarTitle(
    private val relDir: String,
    private val onSpaces: () -> Unit,
    private val spaceName: String,
) {
    @Composable
    operator fun invoke() {
        if (relDir.isEmpty()) {
            // A space without a name shows the app's name.
            Text(
                spaceName.ifEmpty { stringResource(R.string.app_name) },
                modifier = Modifier.clickable(onClick = onSpaces),
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
        } else {
            Text(DisplayName.ofPath(relDir, isDir = true).name, maxLines = 1, overflow = TextOverflow.Ellipsis)
        }
    }
}
