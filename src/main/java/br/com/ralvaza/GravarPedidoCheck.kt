/*
 * Serves a pending record request once a vault is open, clearing the flag before calling gravar so
 * it fires once.
 */
package br.com.ralvaza

import androidx.compose.runtime.MutableState

// Atende um pedido de gravar pendente assim que houver um cofre aberto.
internal suspend fun gravarPedidoCheck(gravar: (String) -> Unit, gravarPedido: MutableState<Boolean>, v: MutableState<Vault?>) {
  if (gravarPedido.value && v.value != null) {
    gravarPedido.value = false
    gravar("")
  }
}
