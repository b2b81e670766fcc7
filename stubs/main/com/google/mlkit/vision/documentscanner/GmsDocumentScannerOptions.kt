/* Stand-in for the ML Kit document scanner options (see GmsDocumentScanning.kt). */
package com.google.mlkit.vision.documentscanner

class GmsDocumentScannerOptions private constructor(
    val galleryImportAllowed: Boolean,
    val pageLimit: Int,
    val resultFormats: List<Int>,
    val scannerMode: Int,
) {
    class Builder {
        private var gallery = false
        private var limit = 0
        private var formats = listOf(RESULT_FORMAT_JPEG)
        private var mode = SCANNER_MODE_FULL

        fun setGalleryImportAllowed(allowed: Boolean) = apply { gallery = allowed }
        fun setPageLimit(limit: Int) = apply { this.limit = limit }
        fun setResultFormats(format: Int, vararg more: Int) = apply { formats = listOf(format) + more.toList() }
        fun setScannerMode(mode: Int) = apply { this.mode = mode }
        fun build() = GmsDocumentScannerOptions(gallery, limit, formats, mode)
    }

    /**
     * ML Kit also defines RESULT_FORMAT_PDF and two base scanner modes; this stub has only these.
     */
    companion object {
        const val RESULT_FORMAT_JPEG = 101
        const val SCANNER_MODE_FULL = 1
    }
}
