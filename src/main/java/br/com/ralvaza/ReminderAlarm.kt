package br.com.ralvaza

/** Um alarme a ser agendado: o lembrete e a hora prevista (epoch millis). */
data class ReminderAlarm(val reminder: SnapshotReminder, val atMillis: Long)
