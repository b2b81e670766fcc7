package br.com.ralvaza

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember

/** Título da barra da nota: o nome do arquivo, só na leitura. */
@Composable
fun NoteScreenTitle(aba: MutableIntState, rel: MutableState<String>) {
    remember(aba, rel) { NoteTitleContent(aba, rel) }()
}
