/*
 * Builds the review screen: it keeps the queue, a loaded flag, a back-side flag and an interval
 * count as remembered state, fills the queue once from the vault, and passes all of it to
 * flashScreenContent inside a scaffold whose top bar only shows a back action.
 */
package br.com.ralvaza

import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Scaffold
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.pluralStringResource
import androidx.compose.ui.res.stringResource

// Tela de revisão: ao abrir, carrega do cofre os cartões pendentes; em falha a
// fila fica vazia. O botão de voltar chama onBack.
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun FlashScreen(vault: Vault, onBack: () -> Unit) {
    val fila = remember { mutableStateListOf<FlashCard>() }
    val carregado = remember { mutableStateOf(false) }
    val verso = remember { mutableStateOf(false) }
    val intervalo = remember { mutableIntStateOf(0) }
    val context = LocalContext.current

    // The Unit key runs this load once per entry into composition, and a failing flashDue still
    // sets carregado, so the screen can leave its loading state with an empty queue.
    LaunchedEffect(Unit) {
        fila.clear()
        fila.addAll(runCatching { vault.flashDue() }.getOrDefault(emptyList()))
        carregado.value = true
    }

    Scaffold(
        topBar = { TopAppBar(title = {}, navigationIcon = { BackAction(onBack) }) },
    ) { padding ->
        flashScreenContent(padding, fila, carregado, intervalo, verso, vault, context)
    }
}

/** Texto legível para um intervalo de `i` dias. */
@Composable
fun intervalText(i: Int) = when {
    // Any value below 1, including negatives, gets the "again" label.
    i < 1 -> stringResource(R.string.interval_again)
    i < 30 -> pluralStringResource(R.plurals.interval_days, i, i)
    // Integer division truncates, so 45 days shows as 1 month and 400 days as 1 year.
    i < 365 -> pluralStringResource(R.plurals.interval_months, i / 30, i / 30)
    else -> pluralStringResource(R.plurals.interval_years, i / 365, i / 365)
}
