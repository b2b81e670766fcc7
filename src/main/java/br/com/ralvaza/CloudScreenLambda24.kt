/*
 * Holds a composable's arguments so Compose can call the same body again when it restarts that
 * part of the screen.
 */
package br.com.ralvaza

import androidx.compose.runtime.Composer

/**
 * Restart lambda that re-invokes a `CloudScreen` composable with its captured arguments.
 */
internal class CloudScreenLambda24(
    private val onBack: () -> Unit,
    private val vault: Vault,
    private val text: String,
    private val onTextChange: (String) -> Unit,
    private val onConfirm: () -> Unit,
    private val label: String,
    private val onDismiss: () -> Unit,
    private val changed: Int,
    private val defaults: Int,
) : Function2<Composer, Int, Unit> {
    /**
     * The Composer and int from the restart call go last, after the captured values, including
     * changed and defaults.
     */
    override fun invoke(p1: Composer, p2: Int): Unit = cloudScreenBody24(onBack, vault, text, onTextChange, onConfirm, label, onDismiss, changed, defaults, p1, p2)

}
