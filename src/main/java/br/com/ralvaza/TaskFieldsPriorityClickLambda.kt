/*
 * Click handler that keeps an option index, the card, the action callback, the expanded-state
 * holder, the vault and `$relBundle`, and passes all of them to taskFieldsSelect on every click.
 */
package br.com.ralvaza

import androidx.compose.runtime.MutableState

internal class TaskFieldsPriorityClickLambda(
    private val `$i`: Int,
    private val `$card`: TaskCard,
    private val `$onAction`: (ActionRequest?) -> Unit,
    private val `$expandida`: MutableState<Int>,
    private val `$vault`: Vault,
    private val `$relBundle`: String,
) : () -> Unit {
    override fun invoke() {
        taskFieldsSelect(
            `$i`,
            `$card`,
            `$onAction`,
            `$expandida`,
            `$vault`,
            `$relBundle`,
        )
    }
}
