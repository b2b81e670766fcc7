/*
 * Stand-in for the ML Kit document scanner of Google Play services (not served to this build):
 * the members DocumentScan.kt calls. The scanner is a device UI; on this host there is none, so
 * starting a scan fails through the task, as it does on a phone without it.
 */
package com.google.mlkit.vision.documentscanner

object GmsDocumentScanning {
    @JvmStatic
    fun getClient(options: GmsDocumentScannerOptions): GmsDocumentScanner = GmsDocumentScanner(options)
}
