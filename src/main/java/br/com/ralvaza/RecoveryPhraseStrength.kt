package br.com.ralvaza

import android.content.Context

import androidx.compose.runtime.MutableState

/** Avalia a força da frase digitada, já normalizada. */
internal suspend fun recoveryPhraseStrength(
    context: Context,
    phrase: MutableState<String>,
): CloudPhraseStrength =
    Cloud.checkPhrase(context, PhraseRules.normalize(phrase.value))
