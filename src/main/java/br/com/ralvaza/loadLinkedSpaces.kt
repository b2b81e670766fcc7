/*
 * Returns every linked space for the context, taken directly from Spaces.all.
 */
package br.com.ralvaza

import android.content.Context

internal fun loadLinkedSpaces(ctx: Context): List<Space> = Spaces.all(ctx);
