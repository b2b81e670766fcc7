/*
 * A function object for names that forwards each one to onCreateLine14 with the scope, activity
 * and screen state fixed at construction, so it fits any slot typed (String) -> Unit.
 */
package br.com.ralvaza

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.saveable.SaveableStateHolder
import androidx.compose.runtime.snapshots.SnapshotStateList
import kotlinx.coroutines.CoroutineScope

class CreateStringActionTwo(
    val scope: CoroutineScope,
    val activity: MainActivity,
    val entries: SnapshotStateList<VaultEntry>,
    val entryState: MutableState<VaultEntry>,
    val vaultState: MutableState<Vault>,
    val flagState: MutableState<Boolean>,
    val stateHolder: SaveableStateHolder,
    val treeState: MutableState<TreeNode>
) : (String) -> Unit {
    /**
     * Every call passes the same captured state objects, followed by the name.
     */
    override fun invoke(name: String) = onCreateLine14(
        this.scope,
        this.activity,
        this.entries,
        this.entryState,
        this.vaultState,
        this.flagState,
        this.stateHolder,
        this.treeState,
        name
    )
}
