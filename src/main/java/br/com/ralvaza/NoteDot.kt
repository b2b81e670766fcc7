/*
 * Accent colour of the small marks beside items, such as the icon of a git account that can be
 * browsed.
 */
package br.com.ralvaza

import androidx.compose.ui.graphics.Color

val NoteDot = Color(0xFF3B82F6)
