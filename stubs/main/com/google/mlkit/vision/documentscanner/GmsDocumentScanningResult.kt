/*
 * Stand-in for the ML Kit document scanner's result (see GmsDocumentScanning.kt): the pages are the
 * image Uris that the result Intent carries, in order (its data and its ClipData items).
 */
package com.google.mlkit.vision.documentscanner

import android.content.Intent
import android.net.Uri

class GmsDocumentScanningResult private constructor(val pages: List<Page>?) {
    class Page(val imageUri: Uri)

    companion object {
        @JvmStatic
        fun fromActivityResultIntent(data: Intent?): GmsDocumentScanningResult? {
            data ?: return null
            val clip = data.clipData
            val uris = if (clip != null) List(clip.itemCount) { clip.getItemAt(it).uri } else listOfNotNull(data.data)
            return GmsDocumentScanningResult(uris.filterNotNull().map(::Page))
        }
    }
}
