/*
 * Seeds the welcome content, ignoring failures, then records the first-run choice, hides the
 * welcome flag and increments rev.
 */
package br.com.ralvaza

import androidx.compose.runtime.MutableState

/**
 * Coloca a sugestão de boas-vindas e marca a escolha como feita.
 */
internal suspend fun MainActivity.seedAndMark(atual: Vault, boasVindas: MutableState<Boolean>) {
    runCatching { Vault.seedWelcome(this, atual) }
    FirstRun.markChosen(this)
    boasVindas.value = false
    rev.intValue++
}
