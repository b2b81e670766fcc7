/*
 * Suspend action that stores `$i` as the priority of the task at lightindex in `$relBundle`
 * through the vault.
 */
package br.com.ralvaza

internal class TaskFieldsPrioritySaveLambda(
    private val `$vault`: Vault,
    private val `$relBundle`: String,
    private val `$i`: Int,
) : suspend (Int) -> Unit {
    override suspend fun invoke(
        lightindex: Int,
    ) {
        `$vault`.setTaskPriority(`$relBundle`, lightindex, `$i`,)
    }
}
