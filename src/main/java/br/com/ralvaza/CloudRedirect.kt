/*
 * Sends a sync-supplied QR to the Cloud screen, pushing that screen at most once per call.
 */
package br.com.ralvaza

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList

// Com o cofre aberto e um QR vindo do sync, leva à Nuvem se ela ainda não está no topo da pilha.
internal fun cloudRedirect(
    qrDoSync: String?,
    pilha: SnapshotStateList<Screen>,
    abrir: (Screen) -> Unit,
    v: MutableState<Vault?>,
) {
    if (v.value == null || qrDoSync == null) return // não há para onde ir
    // last() throws on an empty stack, so pilha must hold at least one screen.
    if (pilha.last() != Screen.Cloud) abrir(Screen.Cloud)
}
