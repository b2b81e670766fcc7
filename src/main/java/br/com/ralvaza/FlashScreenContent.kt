/*
 * The body of the review screen. While the queue loads it shows the loading screen, and an empty
 * queue shows that no card is due. Otherwise it shows the head card: its note title and question,
 * then a button that turns the card over. The back side adds the answer and the four grade
 * buttons, each with the interval that grade would give. A grade takes the card off the queue
 * (FlashQueue.answer; "again" puts it back at the end) and is saved by answerFlashCard. intervalo
 * counts the answers, so each new card starts scrolled to the top.
 */
package br.com.ralvaza

import android.content.Context
import androidx.compose.foundation.ScrollState
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.FilledTonalButton
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.launch

// Grades 1 to 4, in button order; grade 1 sends the card back to the end of the queue.
private val NOTAS = listOf(R.string.grade_again, R.string.grade_hard, R.string.grade_good, R.string.grade_easy)

@Composable
internal fun flashScreenContent(
    padding: PaddingValues,
    fila: SnapshotStateList<FlashCard>,
    carregado: MutableState<Boolean>,
    intervalo: MutableIntState,
    verso: MutableState<Boolean>,
    vault: Vault,
    context: Context,
) {
    val mod = Modifier.fillMaxSize().padding(padding)
    if (!carregado.value) {
        Box(mod) { LoadingScreen() }
        return
    }
    val atual = fila.firstOrNull()
    if (atual == null) {
        EmptyState(R.drawable.tb_cards, stringResource(R.string.no_cards_due), mod)
        return
    }
    val scope = rememberCoroutineScope()
    val rolagem = remember(intervalo.intValue) { ScrollState(0) }
    Column(mod.padding(16.dp)) {
        Column(Modifier.weight(1f).fillMaxWidth().verticalScroll(rolagem)) {
            if (atual.title.isNotEmpty()) {
                Text(
                    atual.title,
                    style = MaterialTheme.typography.labelLarge,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                )
            }
            Text(atual.question, modifier = Modifier.padding(vertical = 16.dp), style = MaterialTheme.typography.titleLarge)
            if (verso.value) {
                HorizontalDivider()
                Text(atual.answer, modifier = Modifier.padding(vertical = 16.dp), style = MaterialTheme.typography.bodyLarge)
            }
        }
        if (!verso.value) {
            Button(onClick = { verso.value = true }, modifier = Modifier.fillMaxWidth()) {
                Text(stringResource(R.string.show_answer))
            }
        } else {
            Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                NOTAS.forEachIndexed { i, rotulo ->
                    val nota = i + 1
                    FilledTonalButton(
                        onClick = {
                            verso.value = false
                            val volta = FlashQueue.answer(fila, nota)
                            intervalo.intValue++
                            scope.launch { answerFlashCard(this@Row, vault, atual, nota, context, volta, fila) }
                        },
                        modifier = Modifier.weight(1f),
                        contentPadding = PaddingValues(horizontal = 4.dp, vertical = 8.dp),
                    ) {
                        Column(horizontalAlignment = Alignment.CenterHorizontally) {
                            Text(stringResource(rotulo), maxLines = 1)
                            // A card put back by "again" has no intervals until they are fetched.
                            atual.intervals.getOrNull(i)?.let {
                                Text(intervalText(it), style = MaterialTheme.typography.labelSmall, textAlign = TextAlign.Center)
                            }
                        }
                    }
                }
            }
        }
    }
}
