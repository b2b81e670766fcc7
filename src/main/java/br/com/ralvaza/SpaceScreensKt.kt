/*
 * Shows the saved git accounts as a list and lets the user add or remove them, or browse
 * repositories for one. AccountsScreen reads the accounts from Accounts through a remembered tick
 * counter. The add dialog and the remove confirmation both change storage and then bump that tick,
 * so the list is read again. Accounts whose provider is Other get no browse button, and adding any
 * other kind of account goes straight to browsing it through onBrowse. providerLabel turns each
 * row's provider into its caption.
 */
package br.com.ralvaza

import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.ListItem
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight

@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun AccountsScreen(onBack: () -> Unit, onBrowse: (String) -> Unit) {
    val ctx = LocalContext.current
    // Bumping the tick reloads the stored accounts.
    var tick by remember { mutableIntStateOf(0) }
    // Keyed on tick, so Accounts.all runs again only when tick changes, not on every
    // recomposition. Without the tick++ after an add or a removal, the list would keep showing the
    // old accounts.
    val contas = remember(tick) { Accounts.all(ctx) }
    // The dialog opens by itself when the first read finds no accounts. The initial value is
    // computed once, so the list becoming empty after a removal does not reopen it.
    // rememberSaveable keeps the open state across configuration changes.
    var adicionando by rememberSaveable { mutableStateOf(contas.isEmpty()) }
    // Null means no confirmation is showing. Setting it to an account opens the remove dialog
    // below for that account.
    var remover by remember { mutableStateOf<GitAccount?>(null) }

    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text(stringResource(R.string.accounts_title), fontWeight = FontWeight.SemiBold) },
                navigationIcon = { BackAction(onBack) },
                actions = {
                    IconButton(onClick = { adicionando = true }) {
                        Icon(painterResource(R.drawable.tb_plus), stringResource(R.string.account_add))
                    }
                },
            )
        },
    ) { pad ->
        if (contas.isEmpty()) {
            EmptyState(
                iconRes = R.drawable.tb_refresh,
                text = stringResource(R.string.accounts_empty),
                modifier = Modifier.fillMaxSize().padding(pad),
                actions = listOf(
                    EmptyAction(stringResource(R.string.account_add)) { adicionando = true },
                ),
            )
        } else {
            LazyColumn(modifier = Modifier.fillMaxSize().padding(pad)) {
                // Keying by id keeps each row's identity stable, so animateItem can animate rows
                // as accounts are added or removed. Ids must be unique, because LazyColumn throws
                // on duplicate keys.
                items(contas, key = { it.id }) { conta ->
                    ListItem(
                        leadingContent = {
                            Icon(
                                painterResource(R.drawable.tb_refresh),
                                contentDescription = null,
                                tint = if (conta.provider == GitProvider.Other)
                                    MaterialTheme.colorScheme.onSurfaceVariant else NoteDot,
                            )
                        },
                        headlineContent = { Text("${conta.user}@${conta.host}") },
                        supportingContent = {
                            Text(
                                providerLabel(conta.provider),
                                color = MaterialTheme.colorScheme.onSurfaceVariant,
                            )
                        },
                        trailingContent = {
                            Row(verticalAlignment = Alignment.CenterVertically) {
                                // Other-provider accounts never get a browse action. onAdded below
                                // follows the same rule.
                                if (conta.provider != GitProvider.Other) {
                                    IconButton(onClick = { onBrowse(conta.id) }) {
                                        Icon(painterResource(R.drawable.tb_list), stringResource(R.string.browse_repos))
                                    }
                                }
                                IconButton(onClick = { remover = conta }) {
                                    Icon(painterResource(R.drawable.tb_trash), stringResource(R.string.account_remove))
                                }
                            }
                        },
                        modifier = Modifier.animateItem(),
                    )
                }
            }
        }
    }

    if (adicionando) {
        // The steps run in order: close the dialog, bump tick so the new account is read from
        // storage, then navigate only for GitHub, GitLab or Gitea accounts.
        AddAccountDialog(
            onDismiss = { adicionando = false },
            onAdded = { conta ->
                adicionando = false
                tick++
                if (conta.provider != GitProvider.Other) onBrowse(conta.id)
            },
        )
    }

    // The message names the account by user, or by host when user is empty. Confirming removes the
    // account from storage, clears the target to close the dialog, and bumps tick to reload the
    // list. Cancelling or dismissing only clears the target.
    remover?.let { conta ->
        AlertDialog(
            onDismissRequest = { remover = null },
            title = { Text(stringResource(R.string.account_remove)) },
            text = {
                Text(
                    stringResource(
                        R.string.account_remove_explain,
                        conta.user.ifEmpty { conta.host },
                    ),
                )
            },
            confirmButton = {
                TextButton(onClick = {
                    Accounts.remove(ctx, conta.id)
                    remover = null
                    tick++
                }) { Text(stringResource(R.string.account_remove)) }
            },
            dismissButton = {
                TextButton(onClick = { remover = null }) { Text(stringResource(R.string.cancel)) }
            },
        )
    }
}

@Composable
internal fun providerLabel(provider: GitProvider) = when (provider) {
    GitProvider.GitHub -> "GitHub"
    GitProvider.GitLab -> "GitLab"
    GitProvider.Gitea -> "Gitea / Forgejo"
    GitProvider.Other -> stringResource(R.string.provider_other)
}
