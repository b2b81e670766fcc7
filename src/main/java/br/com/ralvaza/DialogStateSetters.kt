/*
 * Each setter writes one value into a Compose state holder so that composables reading it
 * recompose, and the relay passes its arguments unchanged to spacesScreenLambda2120. The setters
 * share no state and need no call order.
 */
package br.com.ralvaza

import android.content.Context
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope

// State-setter callbacks for the clone, connect, account and repository dialogs and screens.

internal fun setCloneDialogValue(state: MutableState<String>, s: String) {
    // Assigning value on a MutableState notifies Compose, so any composable reading this state
    // recomposes with the new text.
    state.value = s
}

private fun setConnectDialogText1(state: MutableState<String>, s: String) {
    state.value = s
}

private fun setConnectDialogText2(state: MutableState<String>, s: String) {
    state.value = s
}

internal fun setConnectDialogText3(state: MutableState<String>, s: String) {
    state.value = s
}

internal fun setConnectDialogText4(state: MutableState<String>, s: String) {
    state.value = s
}

private fun setAccountsScreenIndex(state: MutableIntState, i: Int) {
    // Uses intValue on MutableIntState, which holds a primitive Int without boxing.
    state.intValue = i
}

internal fun setAccountsScreenAccount(state: MutableState<GitAccount?>, account: GitAccount?) {
    // Null is allowed and stored as is, which clears the current account.
    state.value = account
}

private fun setAddAccountDialogProvider(state: MutableState<GitProvider?>, provider: GitProvider?) {
    state.value = provider
}

private fun setAddAccountDialogText1(state: MutableState<String>, s: String) {
    state.value = s
}

private fun setAddAccountDialogText2(state: MutableState<String>, s: String) {
    state.value = s
}

private fun setAddAccountDialogText3(state: MutableState<String>, s: String) {
    state.value = s
}

internal fun setAddAccountDialogText4(state: MutableState<String>, s: String) {
    state.value = s
}

private fun setReposScreenRepos(state: MutableState<List<RemoteRepo>?>, list: List<RemoteRepo>?) {
    // A null list is stored unchanged and stays distinct from an empty list.
    state.value = list
}

private fun setReposScreenText1(state: MutableState<String>, s: String) {
    state.value = s
}

internal fun setReposScreenText2(state: MutableState<String>, s: String) {
    state.value = s
}

internal fun setReposScreenRepo(state: MutableState<RemoteRepo?>, repo: RemoteRepo?) {
    state.value = repo
}

// Forwards to the space callback of SpacesScreen.
fun spacesScreenLambdaRelay(scope: CoroutineScope, s: String, context: Context,
        state: MutableIntState, state1: MutableState<Any?>, space: Space): Unit {
    // Arguments are passed in the same order, and the result is returned with nothing added.
    return spacesScreenLambda2120(scope, s, context, state, state1, space)
}
