/*
 * Called from a coroutine; the dialog closes whether or not the cloud call succeeds.
 */
package br.com.ralvaza

import android.content.Context

/**
 * Marks the reminder as done, ignoring any failure, and then closes the dialog.
 *
 * @param context Android context passed to the cloud call.
 * @param kind The kind of reminder being marked as done.
 * @param onClose The callback invoked when the action completes.
 */
internal suspend fun reminderDoneAndClose(context: Context, kind: CloudReminderKind, onClose: () -> Unit) {
    // runCatching swallows any exception, so a failed call cannot skip onClose.
    runCatching { Cloud.reminderDone(context, kind, false) }
    onClose()
}
