/*
 * Click action that marks template as the chosen one by storing its key in the shared escolhidoKey
 * state.
 */
package br.com.ralvaza

import androidx.compose.runtime.MutableState

/** Escolhe o modelo [template] no diálogo de templates. */
internal class TemplateDialogSelectAction(
    private val template: Template,
    private val escolhidoKey: MutableState<String>,
) : () -> Unit {
    override fun invoke() {
        escolhidoKey.value = template.key
    }
}
