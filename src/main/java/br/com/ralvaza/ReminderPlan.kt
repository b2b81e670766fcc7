/*
 * Turns snapshot reminders into alarm times, and hides board reminders when tasks are off. plan
 * reads each due date and time in the given zone, drops entries that cannot be read or are stale,
 * moves recent past ones to now, then sorts them and keeps at most MAX.
 */
package br.com.ralvaza

import java.time.LocalDate
import java.time.LocalTime
import java.time.ZoneId

/**
 * Calcula os alarmes dos lembretes a partir de [SnapshotReminder]. Só os [MAX] mais próximos
 * são devolvidos.
 */
object ReminderPlan {
    /** Teto de alarmes devolvidos de uma vez. */
    const val MAX = 50

    /** Tolerância para ainda avisar um lembrete cuja hora já passou (24h). */
    private const val TOLERANCIA_MS = 24 * 60 * 60 * 1000L

    /**
     * Used when the time text does not parse as a LocalTime.
     */
    private val SEM_HORA: LocalTime = LocalTime.of(9, 0)

    /**
     * Planeja os alarmes a partir do snapshot. Lembretes com data inválida ou mais de 24h no passado
     * são descartados; os que já passaram dentro da tolerância são agendados para agora. Sem hora
     * válida, usa 9h. Devolve os alarmes ordenados por hora.
     */
    fun plan(list: List<SnapshotReminder>, nowMillis: Long, zone: ZoneId): List<ReminderAlarm> {
        val alarms = list.mapNotNull { reminder ->
            val date = runCatching { LocalDate.parse(reminder.due) }.getOrNull() ?: return@mapNotNull null
            val time = runCatching { LocalTime.parse(reminder.time) }.getOrElse { SEM_HORA }
            val at = date.atTime(time).atZone(zone).toInstant().toEpochMilli()
            // With the 24h tolerance, a reminder due 25h ago is dropped, while one due 2h ago is
            // kept and fires at nowMillis.
            if (at < nowMillis - TOLERANCIA_MS) return@mapNotNull null
            ReminderAlarm(reminder, maxOf(at, nowMillis))
        }
        // Sorting before take keeps the MAX earliest alarms, not the first MAX in input order.
        return alarms.sortedBy { it.atMillis }.take(MAX)
    }

    /** Com as tarefas desligadas, esconde os lembretes cujo path está no board. */
    fun visible(list: List<Reminder>, tasksEnabled: Boolean): List<Reminder> =
        if (tasksEnabled) list else list.filter { r -> !(r.path.isNotEmpty() && AppSettings.inBoard(r.path)) }
}
