/*
 * Loads a preview of the space's cloud directory into previa, with an internal-status preview as
 * fallback.
 */
package br.com.ralvaza

import android.content.Context
import androidx.compose.runtime.MutableState

internal suspend fun loadCloudPreview(
    context: Context,
    space: Space,
    previa: MutableState<CloudPreview?>
) {
    previa.value = cloudSafe({ CloudPreview("internal") }) {
        Cloud.preview(context, Spaces.dir(context, space.id))
    }
}
