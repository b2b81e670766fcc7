/*
 * Texts of the entry actions menu.
 */
package br.com.ralvaza

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource

/**
 * Each label is a composable lambda, so its string is resolved in the composition that draws the
 * menu item.
 */
internal val renameLabel: @Composable () -> Unit = { Text(stringResource(R.string.rename)) }

internal val moveLabel: @Composable () -> Unit = { Text(stringResource(R.string.move_to)) }

internal val releaseLabel: @Composable () -> Unit = { Text(stringResource(R.string.cloud_release)) }

internal val deleteLabel: @Composable () -> Unit = { Text(stringResource(R.string.delete)) }

/** Fixar ou desafixar, conforme o estado atual. */
@Composable
internal fun pinLabel(pinned: Boolean) {
    // The text names what a tap would do: a pinned entry shows the remove text, and an unpinned
    // one shows the add text.
    Text(stringResource(if (pinned) R.string.pin_remove else R.string.pin_add))
}
