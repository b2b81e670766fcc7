/*
 * Replaces the activity's current screen with the given one.
 */
package br.com.ralvaza

internal suspend fun MainActivity.setScreen(s: Screen) { telaAtual = s }
