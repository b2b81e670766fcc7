/*
 * Handles a reminder alarm broadcast. It needs the title and key extras and checks permission and
 * whether the key was already notified. It then posts the notification and records the key, so a
 * repeated alarm stays silent.
 */
package br.com.ralvaza

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

/**
 * Recebe o alarme de um lembrete e o notifica, uma vez por chave.
 */
class ReminderReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        val title = intent.getStringExtra("title") ?: return
        val key = intent.getStringExtra("key") ?: return
        if (!Reminders.permitido(context)) return
        if (Reminders.jaAvisado(context, key)) return
        val time = intent.getStringExtra("time") ?: ""
        val whenText = time.ifEmpty { context.getString(R.string.due_today_word) }
        // Hashing the key gives the same notification id on every delivery.
        val id = key.hashCode()
        Reminders.avisa(context, id, "\u2022 " + title + " (" + whenText + ")", intent.getStringExtra("path") ?: "")
        Reminders.marcaAvisado(context, key)
    }
}
