/*
 * Renders the list of spaces as a scrollable column in which each row shows its name, status tags
 * and a radio button for the current space, followed by a fixed footer of actions for bringing in
 * or creating spaces. All dialog and menu state lives in the MutableState parameters owned by the
 * caller, so this composable only writes flags and space references into them and never shows
 * dialogs itself. Row taps go out through onSwitch, removal requests through pedirRemocao, and the
 * footer buttons either call onAccounts and onScanQr or set porEndereco and novoVazio to true.
 */
package br.com.ralvaza

import android.content.Context
import android.content.Intent
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.selection.selectable
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.MoreVert
import androidx.compose.material3.Button
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.ListItem
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.unit.dp

@Composable
internal fun SpacesScreenContent(
    pad: PaddingValues,
    espacos: List<Space>,
    currentId: String,
    onSwitch: (String) -> Unit,
    ctx: Context,
    pedirRemocao: (Space) -> Unit,
    onAccounts: () -> Unit,
    onScanQr: () -> Unit,
    naNuvem: MutableState<Set<String>>,
    menuDe: MutableState<Space?>,
    renomear: MutableState<Space?>,
    porEndereco: MutableState<Boolean>,
    novoVazio: MutableState<Boolean>
) {
    LazyColumn(modifier = Modifier
        .fillMaxSize()
        .padding(pad)) {
        // Keying by id keeps each row's remembered restriction data tied to its space when the
        // list reorders; LazyColumn requires these keys to be unique, so two spaces with the same
        // id would fail at composition.
        items(espacos, key = { it.id }) { space ->
            val selected = space.id == currentId
            ListItem(
                headlineContent = {
                    Text(space.name)
                },
                supportingContent = {
                    val temCodigo = Converters.parse(space.blob) != null
                    val r = remember(space.id, temCodigo) {
                        EspacoRestricoes(ctx, space.id, refreshKey = temCodigo).read()
                    }
                    val tags = buildList {
                        // The Nuvem or Local tag appears only for spaces whose blob parses, and
                        // the choice depends solely on membership in the caller's naNuvem set.
                        if (temCodigo) add(
                            if (naNuvem.value.contains(space.id)) "Nuvem" else "Local"
                        )
                        // Only the first matching restriction is shown: a space that is both
                        // read-only and has a deadline gets just "Somente leitura", and "Área"
                        // appears only when none of the earlier four apply.
                        when {
                            r.leitura -> add("Somente leitura")
                            r.prazoMs > 0L -> add("Prazo")
                            r.periodoSemanal -> add("Horário")
                            r.validadeCodigo > 0L -> add("Validade")
                            r.raioMetros > 0L -> add("Área")
                        }
                        // The legacy tag is independent of the restriction chain, so a row can
                        // read, for example, "Local · Prazo · Legado".
                        if (!esHaiku(space)) add("Legado")
                    }
                    if (tags.isNotEmpty()) Text(tags.joinToString(" · "))
                },
                leadingContent = {
                    RadioButton(selected = space.id == currentId, onClick = null)
                },
                modifier = Modifier.selectable(
                    selected = selected, role = Role.RadioButton, onClick = { onSwitch(space.id) }
                ),
                trailingContent = {
                    val context = LocalContext.current
                    Box {
                        // Storing the space itself in the shared menuDe state means at most one
                        // row's menu is open at a time, because each menu compares that space's id
                        // with its own.
                        IconButton(onClick = { menuDe.value = space }) {
                            Icon(
                                Icons.Default.MoreVert, contentDescription = stringResource(R.string.cd_mais)
                            )
                        }
                        DropdownMenu(
                            expanded = (menuDe.value?.id == space.id),
                            onDismissRequest = { menuDe.value = null }) {
                            DropdownMenuItem(text = { Text(stringResource(R.string.spaces_rename)) },
                                onClick = {
                                    menuDe.value = null
                                    renomear.value = space
                                })
                            DropdownMenuItem(text = { Text(stringResource(R.string.spaces_qr_off)) }, onClick = {
                                menuDe.value = null
                                context.startActivity(Intent(context, QrShareActivity::class.java).apply {
                                    // The QR screen receives only the display label of the blob
                                    // and the space name as extras, read back through the
                                    // constants defined on QrShareActivity.
                                    putExtra(QrShareActivity.EXTRA_URI, Converters.displayLabel(space.blob))
                                    putExtra(QrShareActivity.EXTRA_TITULO, space.name)
                                })
                            })
                            // Removal is enabled only when at least one other space is in the
                            // list, so the last remaining space cannot be removed from this menu.
                            val podeRemover = espacos.size > 1 || espacos.any { it.id != space.id }
                            DropdownMenuItem(
                                text = {
                                    Text(
                                        stringResource(R.string.spaces_remove),
                                        color = MaterialTheme.colorScheme.error
                                    )
                                },
                                enabled = podeRemover,
                                onClick = { menuDe.value = null; pedirRemocao(space) })
                        }
                    }
                })
            HorizontalDivider()
        }
        // The footer is a single extra item after all space rows, so it is shown even when espacos
        // is empty.
        item {
            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(16.dp),
                verticalArrangement = Arrangement.spacedBy(8.dp),
                horizontalAlignment = Alignment.Start
            ) {
                Text(
                    stringResource(R.string.spaces_bring),
                    style = MaterialTheme.typography.titleSmall
                )
                Button(onClick = onAccounts, modifier = Modifier.fillMaxWidth()) {
                    Text(stringResource(R.string.spaces_pairing_code))
                }
                OutlinedButton(onClick = onScanQr, modifier = Modifier.fillMaxWidth()) {
                    Text(stringResource(R.string.spaces_scan_qr))
                }
                // Choosing to add by address or create an empty space only raises the caller's
                // flag; whatever reacts to porEndereco or novoVazio lives with the caller.
                OutlinedButton(
                    onClick = { porEndereco.value = true }, modifier = Modifier.fillMaxWidth()
                ) {
                    Text(stringResource(R.string.spaces_by_address))
                }
                TextButton(onClick = { novoVazio.value = true }, modifier = Modifier.fillMaxWidth()) {
                    Text(stringResource(R.string.spaces_create_empty))
                }
            }
        }
    }
}
