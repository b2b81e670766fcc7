/*
 * Undoes a CloudRemoval by handing its key to Cloud.undoRemoval.
 */
package br.com.ralvaza

import android.content.Context

internal suspend fun CloudRemoval.undoRemoval(context: Context, vault: Vault): CloudUndoRemoval =
    Cloud.undoRemoval(context, vault, key)
