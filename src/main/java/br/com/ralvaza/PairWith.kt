package br.com.ralvaza

import androidx.compose.runtime.MutableState

/** Pairs with the scanned [qr] through [activation], starting from the current state. */
internal suspend fun pairWith(
    activation: CloudActivation,
    qr: String,
    stDelegate: MutableState<ActState>,
): ActState = activation.pair(stDelegate.value, qr)
