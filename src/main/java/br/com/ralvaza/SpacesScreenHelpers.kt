/*
 * Holds the Compose helpers behind the spaces screens. Small functions read or write MutableState
 * values, and callback bodies connect user actions to Spaces storage and to handlers supplied by
 * the caller. Rename and add write to storage first and then update screen state, while removal is
 * launched in a coroutine. TextDialog edits one line of text, and checkedAccount checks a token
 * before storing an account.
 */
package br.com.ralvaza

import android.content.Context
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

private fun spacesScreenLambda1(state: MutableIntState): Int {
    return state.intValue
}

fun spacesScreenLambda5(state: MutableState<Set<String>>): Set<String> {
    return state.value
}

fun spacesScreenLambda9(state: MutableState<Space?>): Space? {
    return state.value
}

private fun spacesScreenLambda2(state: MutableIntState, i: Int) {
    state.intValue = i
}

private fun spacesScreenLambda13(state: MutableState<Space?>, space: Space?) {
    state.value = space
}

private fun spacesScreenLambda12(state: MutableState<Space?>): Space? {
    return state.value
}

private fun spacesScreenLambda15(state: MutableState<Space?>): Space? {
    return state.value
}

fun spacesScreenLambda18(state: MutableIntState): Int {
    return state.intValue
}

private fun spacesScreenLambda16(state: MutableState<Space?>, space: Space?) {
    state.value = space
}

private fun spacesScreenLambda21Lambda20(
    scope: CoroutineScope,
    s1: String,
    context: Context,
    state: MutableIntState,
    state1: MutableState<Space?>,
    s: Space
) {
    // Launching on scope means this returns at once, and pedirRemocao runs later with the same
    // counter and selection states.
    scope.launch {
        pedirRemocao(s, s1, context, state, state1)
    }
}

/**
 * Conta as alterações não sincronizadas de [s] (na pasta, fora da thread principal) e só então o
 * marca para remoção, para o diálogo já abrir com a contagem certa. [s1] é o espaço atual.
 */
internal suspend fun pedirRemocao(
    s: Space,
    s1: String,
    context: Context,
    state: MutableIntState,
    state1: MutableState<in Space?>,
) {
    state.intValue = withContext(Dispatchers.IO) { Spaces.pendingCount(context, s.id, s.id == s1) }
    state1.value = s
}

// Same as spacesScreenLambda21Lambda20, for a selection state typed Any?.
internal fun spacesScreenLambda2120(
    scope: CoroutineScope,
    s: String,
    context: Context,
    state: MutableIntState,
    state1: MutableState<Any?>,
    space: Space
) {
    scope.launch {
        pedirRemocao(space, s, context, state, state1)
    }
}

private fun spacesScreenLambda23(state: MutableState<Boolean>): Boolean {
    return state.value
}

fun spacesScreenLambda24(state: MutableState<Boolean>, z: Boolean) {
    state.value = z
}

private fun spacesScreenLambda26(state: MutableState<Boolean>): Boolean {
    return state.value
}

fun spacesScreenLambda27(state: MutableState<Boolean>, z: Boolean) {
    state.value = z
}

private fun spacesScreenLambda32Lambda31Lambda30(
    context: Context,
    space: Space,
    state: MutableState<Space?>,
    state1: MutableIntState,
    nome: String
) {
    // Storage is written first, so the state updates below run only if rename returns without
    // throwing.
    Spaces.rename(context, space.id, nome)
    spacesScreenLambda13(state, null)
    // Passes the counter plus one, read through spacesScreenLambda1, so 3 becomes 4.
    spacesScreenLambda2(state1, spacesScreenLambda1(state1) + 1)
}

private fun spacesScreenLambda36Lambda35(
    context: Context,
    function: (String) -> Unit,
    state: MutableState<Boolean>,
    nome: String
) {
    // The id of the newly added space, not the typed name, is what reaches the callback.
    val space = Spaces.add(context, nome)
    // The flag is set to false before the callback runs, so the callback already sees it as false.
    spacesScreenLambda27(state, false)
    function(space.id)
}

fun spacesScreenLambda48Lambda38(state: MutableState<Boolean>): Boolean {
    return state.value
}

fun spacesScreenLambda48Lambda39(state: MutableState<Boolean>, z: Boolean) {
    state.value = z
}

private fun spacesScreenLambda48Lambda41(state: MutableState<String>): String {
    return state.value
}






private fun spacesScreenLambda48Lambda45Lambda44(
    function: (String) -> Unit,
    space: Space,
    state: MutableState<Space?>
) {
    spacesScreenLambda16(state, null)
    function(space.id)
}

private fun spacesScreenLambda52Lambda51(
    function: (String) -> Unit,
    state: MutableState<Boolean>,
    espaco: Space
) {
    spacesScreenLambda24(state, false)
    function(espaco.id)
}

/** Diálogo de texto com o campo pré-preenchido. */
@Composable
fun TextDialog(title: String, initial: String, onDismiss: () -> Unit, onOk: (String) -> Unit) {
    // rememberSaveable keeps the typed text when the screen is recreated; initial only seeds it,
    // so a later change to initial doesn't replace the user's edits.
    var texto by rememberSaveable { mutableStateOf(initial) }
    // The first argument is true once the text differs from initial, even if only by spaces.
    EditDialog(
        texto != initial,
        onDismiss,
        {
            // Text is trimmed before onOk, so " Work " gives "Work"; blank input disables the
            // button, so a name of only spaces is never sent.
            TextButton(onClick = { onOk(texto.trim()) }, enabled = texto.isNotBlank()) { Text("OK") }
        },
        {
            OutlinedTextField(value = texto, onValueChange = { texto = it }, singleLine = true)
        },
        { Text(title) },
    )
}

/**
 * Verifica o token no provedor e grava a conta com o login devolvido por ele.
 * Provedor genérico: grava sem verificação, com o usuário informado.
 */
internal suspend fun checkedAccount(
    ctx: Context,
    p: GitProvider,
    host: String,
    token: String,
    user: String?,
): GitAccount =
    if (p == GitProvider.Other) {
        // No network call happens here, and the caller's user, which may be null, is stored as the
        // login.
        Accounts.putForHost(ctx, p, host, user.orEmpty(), token)
    } else {
        // If identity throws, the exception propagates before anything is stored.
        val ident = RepoApi.identity(p, host, token)
        // The login returned by the provider replaces the user argument, and ident is stored with
        // the account.
        Accounts.putForHost(ctx, p, host, ident.login, token, ident)
    }
