/*
 * Holds the arguments of the cloud screen's create-folder part, so the screen can hand them over
 * in one value and show that part where it is needed.
 */
package br.com.ralvaza

import androidx.compose.runtime.Composable

/**
 * The create-folder part of `CloudScreen` with its arguments; Compose itself restarts it when its
 * state changes.
 */
internal class CloudFolderCreation(
    private val onBack: () -> Unit,
    private val vault: Vault,
    private val text: String,
    private val onTextChange: (String) -> Unit,
    private val onConfirm: () -> Unit,
    private val label: String,
    private val onDismiss: () -> Unit,
) {
    @Composable
    fun invoke() = cloudFolderCreationBody(onBack, vault, text, onTextChange, onConfirm, label, onDismiss)
}
