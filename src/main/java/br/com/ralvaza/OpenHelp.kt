/*
 * Opens the in-app manual from any place that holds a Context, through the activity's request.
 */
package br.com.ralvaza

import android.content.Context
import android.content.ContextWrapper

/**
 * Abre a ajuda na [secao] pedida (vazia = o começo da página). O pedido segue pela atividade
 * ([MainActivity.requestHelp]), que o transforma na tela de ajuda.
 */
fun openHelp(ctx: Context, secao: String = "") {
    // Compose hands out wrapped contexts, so the chain is walked up to the activity.
    val activity = generateSequence(ctx) { (it as? ContextWrapper)?.baseContext }
        .firstOrNull { it is MainActivity } as? MainActivity
    activity?.requestHelp(secao)
}
