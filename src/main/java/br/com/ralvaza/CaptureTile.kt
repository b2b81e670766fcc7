/*
 * Quick settings tile that opens the capture screen. It is always shown as inactive. A click on a
 * locked device first asks for unlock, then abre starts CaptureEntry.intent. It wraps the intent
 * in an immutable PendingIntent when tileUsesPendingIntent says to, and uses the deprecated Intent
 * overload otherwise.
 */
package br.com.ralvaza

import android.app.PendingIntent
import android.os.Build
import android.service.quicksettings.Tile
import android.service.quicksettings.TileService

/**
 * Bloco de "Captura rápida" nas ações rápidas.
 */
class CaptureTile : TileService() {

    override fun onStartListening() {
        qsTile?.apply { state = Tile.STATE_INACTIVE; updateTile() }
    }

    override fun onClick() {
        // unlockAndRun makes sure capture does not open over the lock screen.
        if (isLocked) unlockAndRun { abre() } else abre()
    }

    private fun abre() {
        val intent = CaptureEntry.intent(this)
        if (CaptureEntry.tileUsesPendingIntent(Build.VERSION.SDK_INT)) {
            // The fixed request code plus FLAG_UPDATE_CURRENT reuse one pending intent and refresh
            // its extras on each click.
            val pi = PendingIntent.getActivity(
                this,
                3,
                intent,
                // A API 31 obriga a dizer se a pendência é mutável.
                PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT)
            startActivityAndCollapse(pi)
        } else {
            @Suppress("DEPRECATION")
            startActivityAndCollapse(intent)
        }
    }
}
