/*
 * Closes the wrapped date picker dialog when its DisposableEffect leaves composition or restarts,
 * without running its dismiss listener.
 */
package br.com.ralvaza

import android.app.DatePickerDialog
import androidx.compose.runtime.DisposableEffectResult

class DatePickerDisposer(
    private val dialog: DatePickerDialog,
) : DisposableEffectResult {
    override fun dispose() {
        // Detach the listener first so dismissing here does not fire it
        dialog.setOnDismissListener(null)
        dialog.dismiss()
    }

}
