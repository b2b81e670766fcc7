/*
 * Marks a widget task done: the operation is queued, the task is dropped from the saved snapshot
 * and reminders are replanned, then the widget redraws.
 */
package br.com.ralvaza

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

class WidgetDoneReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        // Enfileira a conclusão da tarefa e a tira do snapshot mostrado no widget.
        val path = intent.getStringExtra("path") ?: return
        val title = intent.getStringExtra("title") ?: return
        val space = intent.getStringExtra("space") ?: return
        WidgetQueue.add(
            context,
            WidgetOp(space, path, intent.getIntExtra("line", 0), title),
        )
        val snapshot = SnapshotStore.load(context)
        if (snapshot != null) {
            // When withoutTask returns null, the snapshot and reminders are left unchanged.
            snapshot.withoutTask(path, title)?.also {
                SnapshotStore.save(context, it)
                Reminders.replan(context, it.reminders)
            }
        }
        QuickWidget.refresh(context)
    }
}
