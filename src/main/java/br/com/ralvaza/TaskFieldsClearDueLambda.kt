/*
 * Suspend action that writes an empty due value for the task at lightindex in `$relBundle` through
 * the vault.
 */
package br.com.ralvaza

internal class TaskFieldsClearDueLambda(
    private val `$vault`: Vault,
    private val `$relBundle`: String,
) : suspend (Int) -> Unit {
    override suspend fun invoke(
        lightindex: Int,
    ) {
        `$vault`.setTaskDue(`$relBundle`, lightindex, "",)
    }
}
