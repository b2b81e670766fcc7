/*
 * Width of a base table column from its width in characters (tableColumnChars): 8 dp a character
 * in bodyMedium, plus room for the 12 dp gap after the cell.
 */
package br.com.ralvaza

import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

fun cellWidth(chars: Int): Dp = (chars * 8 + 12).dp
