/*
 * Lets the user pick one of the vault's templates. The list loads once on open; a tap selects a
 * template and the confirm button hands it to onPick. The list rows are keyed by template key
 * through the TemplateDialog adapters.
 */
package br.com.ralvaza

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp

/** Escolha de um modelo do cofre; [onPick] recebe o escolhido. */
@Composable
fun TemplateDialog(vault: Vault, onDismiss: () -> Unit, onPick: (Template) -> Unit) {
    // Null while loading; a failed load shows as an empty list.
    val modelos = remember { mutableStateOf<List<Template>?>(null) }
    // Kept with rememberSaveable while the list uses plain remember, so a chosen key outlives
    // recreation and matches again once the list reloads; while it is empty the confirm button
    // stays disabled.
    val escolhidoKey = rememberSaveable { mutableStateOf("") }
    // Keyed on Unit, so recompositions do not reload; only leaving and re-entering composition
    // fetches again.
    LaunchedEffect(Unit) {
        modelos.value = runCatching { vault.templates() }.getOrDefault(emptyList())
    }
    // A local copy lets the when branches and the row lambdas treat the list as non-null after the
    // null check.
    val lista = modelos.value
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text(stringResource(R.string.template_title)) },
        text = {
            when {
                // Null is tested before isEmpty, so a load still running never reads as having no
                // templates.
                lista == null -> CircularProgressIndicator()
                lista.isEmpty() -> Text(stringResource(R.string.no_templates))
                else -> LazyColumn(Modifier.heightIn(max = 360.dp)) {
                    items(
                        lista.size,
                        key = TemplateDialogItemKey({ (it as Template).key }, lista),
                        contentType = TemplateDialogItemContentType(TemplateDialogNoContentType, lista),
                    ) { i ->
                        val t = lista[i]
                        // Rows are matched by key, not index, so the highlight follows the
                        // template if the list order changes; two templates sharing a key would
                        // both highlight, and confirm would hand over only the first.
                        val marcado = t.key == escolhidoKey.value
                        // Background and clickable come before padding, so the highlight and the
                        // tap target both cover the padded area.
                        Column(
                            Modifier
                                .fillMaxWidth()
                                .background(if (marcado) MaterialTheme.colorScheme.secondaryContainer else Color.Transparent)
                                .clickable(onClick = TemplateDialogSelectAction(t, escolhidoKey))
                                .padding(horizontal = 8.dp, vertical = 10.dp),
                        ) {
                            Text(t.name, style = MaterialTheme.typography.bodyLarge)
                            // A row without a description is a single line.
                            if (t.description.isNotEmpty()) {
                                Text(
                                    t.description,
                                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                                    style = MaterialTheme.typography.bodySmall,
                                )
                            }
                        }
                    }
                }
            }
        },
        confirmButton = {
            TextButton(
                onClick = { lista?.firstOrNull { it.key == escolhidoKey.value }?.let(onPick) },
                enabled = escolhidoKey.value.isNotEmpty(),
            ) { Text(stringResource(R.string.apply_template)) }
        },
        dismissButton = { TextButton(onClick = onDismiss) { Text(stringResource(R.string.cancel)) } },
    )
}
