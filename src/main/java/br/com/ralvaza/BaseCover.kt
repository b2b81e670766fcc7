/*
 * The cover image of a base card: the vault file named by the row's cover field, decoded off the
 * main thread (loadBaseCoverBitmap) and cropped to a band over the card. Nothing is drawn while it
 * loads or when it cannot be read.
 */
package br.com.ralvaza

import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.produceState
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

@Composable
fun BaseCover(vault: Vault, cover: String) {
    if (cover.isEmpty()) return
    val bitmap by produceState<android.graphics.Bitmap?>(null, vault, cover) {
        value = withContext(Dispatchers.IO) { loadBaseCoverBitmap(vault, cover) }
    }
    bitmap?.let {
        Image(
            bitmap = it.asImageBitmap(),
            contentDescription = null,
            modifier = Modifier.fillMaxWidth().height(120.dp),
            contentScale = ContentScale.Crop,
        )
    }
}
