package br.com.ralvaza

import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember

/** Seta de voltar da barra da nota. */
@Composable
fun NoteScreenNavigation(onBack: () -> Unit) {
    remember(onBack) { NoteBackContent(onBack) }()
}
