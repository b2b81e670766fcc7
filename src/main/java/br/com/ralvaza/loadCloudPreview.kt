/*
 * Suspends on Cloud.preview to fetch a preview of the vault's root.
 */
package br.com.ralvaza

import android.content.Context

internal suspend fun loadCloudPreview(ctx: Context, vault: Vault): CloudPreview =
	Cloud.preview(ctx, vault.root);
