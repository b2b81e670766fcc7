package br.com.ralvaza

import android.text.style.BackgroundColorSpan

/** Marcador do destaque da busca. Subclasse propria para a limpeza distinguir o destaque de outros spans. */
internal class FindMark(color: Int) : BackgroundColorSpan(color)
