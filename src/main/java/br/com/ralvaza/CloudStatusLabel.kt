/*
 * Makes the muted status text for an entry, in the theme's onSurfaceVariant colour.
 */
package br.com.ralvaza

import android.content.Context
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource

/**
 * Folders get the plain cloud_only text. Files also show their size, which cloudSizeText formats
 * using the context.
 */
internal fun CloudStatusLabel(
    e: Entry,
    ctx: Context,
): @Composable () -> Unit = {
    Text(
        if (e.isDir) stringResource(R.string.cloud_only) else stringResource(R.string.cloud_only_size, cloudSizeText(ctx, e.size)),
        color = MaterialTheme.colorScheme.onSurfaceVariant,
    )
}
