/*
 * A reusable function object that takes a name and hands it to onCreateLine13 together with the
 * scope, activity and screen state captured at construction, so it can be passed wherever a
 * (String) -> Unit is expected.
 */
package br.com.ralvaza

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.saveable.SaveableStateHolder
import androidx.compose.runtime.snapshots.SnapshotStateList
import kotlinx.coroutines.CoroutineScope

class CreateStringActionOne(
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
     * The same captured state objects are passed on every call, with the name last.
     */
    override fun invoke(name: String) = onCreateLine13(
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
