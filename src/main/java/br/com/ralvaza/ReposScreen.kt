/*
 * Shows the repositories of one stored Git account, lets the user filter them by text and hands
 * the chosen one to a clone dialog. The account is looked up once per id, and a launched effect
 * fetches its repository list into state that drives a loading, error, empty or list view. Tapping
 * a row stores that repository, which opens the dialog over the screen; a finished clone clears
 * the choice and passes the new Space to the caller.
 */
package br.com.ralvaza

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.Search
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.ListItem
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import kotlin.text.contains
import kotlin.text.substringAfterLast

/** Lista os repositórios da conta Git e abre o diálogo de clonagem do escolhido. */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun ReposScreen(accountId: String, onBack: () -> Unit, onCloned: (Space) -> Unit) {
    val ctx = LocalContext.current
    // Recomputed only when accountId changes; null when no stored account has that id.
    val conta = remember(accountId) { Accounts.all(ctx).find { it.id == accountId } }
    // Null means the request has not finished; after it the value is the fetched list, or an empty
    // list on failure.
    val repos = remember { mutableStateOf<List<RemoteRepo>?>(null) }
    val erro = remember { mutableStateOf("") }
    // Saveable, so the typed filter survives recreation, unlike the fetched list and the
    // selection.
    val filtro = rememberSaveable { mutableStateOf("") }
    val escolhido = remember { mutableStateOf<RemoteRepo?>(null) }
    LaunchedEffect(accountId) {
        val c = conta ?: run { repos.value = emptyList(); return@LaunchedEffect }
        // runCatching routes any thrown exception to onFailure, which sets both the message and an
        // empty list so the view leaves its loading state.
        runCatching { RepoApi.list(c, Accounts.token(ctx, c)) }
            .onSuccess { repos.value = it }
            .onFailure { erro.value = apiError(ctx, it); repos.value = emptyList() }
    }
    Scaffold(topBar = {
        TopAppBar(
            title = {
                if (conta == null) Text(stringResource(R.string.repos_title))
                else OutlinedTextField(
                    value = filtro.value, onValueChange = { filtro.value = it },
                    placeholder = { Text(stringResource(R.string.repos_filter_placeholder, providerLabel(conta.provider)), style = MaterialTheme.typography.titleMedium) },
                    leadingIcon = { Icon(Icons.Filled.Search, null) }, singleLine = true,
                    textStyle = MaterialTheme.typography.titleMedium,
                    modifier = Modifier.fillMaxWidth())
            },
            navigationIcon = { IconButton(onBack) { Icon(Icons.AutoMirrored.Filled.ArrowBack, null) } },
        )
    }) { pad ->
        val lista = repos.value
        // Order matters: the error check must come before the emptiness check, because a failed
        // fetch also leaves an empty list and would otherwise show the empty-repositories text
        // instead of the error.
        when {
            lista == null -> LoadingScreen()
            erro.value.isNotEmpty() -> ErrorScreen(erro.value)
            lista.isEmpty() -> ErrorScreen(stringResource(R.string.repos_empty))
            else -> {
                // A blank or whitespace-only filter keeps every item; otherwise, for example, "
                // note " matches the name "user/RalvaZa" regardless of case.
                val q = filtro.value.trim()
                val visiveis = lista.filter {
                    q.isEmpty() || it.name.contains(q, ignoreCase = true) || it.description.contains(q, ignoreCase = true)
                }
                LazyColumn(Modifier.fillMaxSize().padding(pad)) {
                    // cloneUrl is the list key, so each repository must have a distinct clone URL.
                    items(visiveis, key = { it.cloneUrl }) { r ->
                        ListItem(
                            headlineContent = { Text(r.name.substringAfterLast('/'), style = MaterialTheme.typography.titleMedium) },
                            supportingContent = {
                                Column {
                                    // Blank descriptions get no line; the visibility label always
                                    // shows.
                                    if (r.description.isNotBlank()) Text(r.description, style = MaterialTheme.typography.titleMedium)
                                    Text(if (r.private) stringResource(R.string.repo_private) else stringResource(R.string.repo_public), style = MaterialTheme.typography.titleMedium)
                                }
                            },
                            modifier = Modifier.fillMaxWidth().clickable { escolhido.value = r },
                        )
                    }
                }
            }
        }
    }
    // The dialog shows the part of the name after the last slash, so "owner/app" shows "app". Both
    // dismissal and success clear the selection, which removes the dialog.
    escolhido.value?.let { repo ->
        CloneDialog(repo.cloneUrl, repo.name.substringAfterLast('/'), onDismiss = { escolhido.value = null }) { espaco ->
            escolhido.value = null; onCloned(espaco)
        }
    }
}
