/*
 * Fetches a cloud preview for the vault, passing only its root to Cloud.preview.
 */
package br.com.ralvaza

import android.content.Context

internal suspend fun fetchPreview(context: Context, vault: Vault): CloudPreview =
    Cloud.preview(context, vault.root)
