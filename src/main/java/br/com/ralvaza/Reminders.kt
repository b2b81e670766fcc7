/*
 * Reminder notifications. The engine reports, for the open vault, the reminders due now and those
 * of the next days, given the keys already notified (kept here as the JSON array it returns).
 * Due ones are notified at once; the coming ones become AlarmManager alarms that wake
 * ReminderReceiver, one per key, replacing the previous set. refresh also publishes the widget's
 * snapshot. Notifications go to one channel and open the reminder's note.
 */
package br.com.ralvaza

import android.app.AlarmManager
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.os.Build
import androidx.core.app.NotificationCompat
import org.json.JSONArray
import java.time.LocalDateTime
import java.time.ZoneId

/** Lembretes: avisos dos que venceram e alarmes dos próximos. */
object Reminders {
    private const val CANAL = "lembretes"
    private const val PREFS = "ralvaza-lembretes"
    private const val K_AVISADOS = "avisados" // chaves já avisadas, no formato que o núcleo devolve
    private const val K_ALARMES = "alarmes"   // chaves com alarme armado

    private fun prefs(ctx: Context) = ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE)

    /** O app pode mostrar notificações (no Android 13+, inclui a permissão). */
    fun permitido(ctx: Context): Boolean =
        ctx.getSystemService(NotificationManager::class.java)?.areNotificationsEnabled() == true

    private fun avisados(ctx: Context): JSONArray =
        runCatching { JSONArray(prefs(ctx).getString(K_AVISADOS, "[]")) }.getOrDefault(JSONArray())

    fun jaAvisado(ctx: Context, key: String): Boolean {
        val a = avisados(ctx)
        return (0 until a.length()).any { a.optString(it) == key }
    }

    @Synchronized
    fun marcaAvisado(ctx: Context, key: String) {
        if (jaAvisado(ctx, key)) return
        prefs(ctx).edit().putString(K_AVISADOS, avisados(ctx).put(key).toString()).apply()
    }

    /** Mostra o aviso [texto]; tocar abre [path] (sem caminho, as pendências). */
    fun avisa(ctx: Context, id: Int, texto: String, path: String) {
        val nm = ctx.getSystemService(NotificationManager::class.java) ?: return
        nm.createNotificationChannel(
            NotificationChannel(CANAL, ctx.getString(R.string.reminders_title), NotificationManager.IMPORTANCE_DEFAULT)
        )
        val abrir = Intent(ctx, MainActivity::class.java)
            .putExtra("abrir", path.ifEmpty { "*pendencias" })
            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP)
        val pi = PendingIntent.getActivity(ctx, id, abrir, PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT)
        val n = NotificationCompat.Builder(ctx, CANAL)
            .setSmallIcon(R.drawable.tb_clock)
            .setContentTitle(ctx.getString(R.string.reminders_title))
            .setContentText(texto)
            .setContentIntent(pi)
            .setAutoCancel(true)
            .build()
        nm.notify(id, n)
    }

    /**
     * Confere os lembretes do cofre: avisa os vencidos, guarda as chaves avisadas e arma os
     * alarmes dos próximos. Com as tarefas desligadas, os de quadros ficam de fora.
     */
    private suspend fun confere(ctx: Context, vault: Vault): ReminderCheck {
        val r = vault.reminders(LocalDateTime.now(), avisados(ctx).toString())
        val tarefas = AppSettingsStore.current.enabled(Feature.Tasks)
        val vencidos = ReminderPlan.visible(r.notify, tarefas)
        val proximos = ReminderPlan.visible(r.upcoming, tarefas)
        // Sem permissão nada é mostrado; as chaves não são guardadas para avisar depois.
        if (permitido(ctx)) {
            vencidos.forEach {
                avisa(ctx, it.key.hashCode(),
                    "\u2022 " + it.title + " (" + it.time.ifEmpty { ctx.getString(R.string.due_today_word) } + ")", it.path)
            }
            prefs(ctx).edit().putString(K_AVISADOS, r.notified).apply()
        }
        replan(ctx, proximos.map { SnapshotReminder(it.key, it.title, it.path, it.due, it.time) })
        return ReminderCheck(vencidos, r.notified, proximos)
    }

    /** Ao abrir: confere os lembretes. true = há lembretes, mas falta a permissão de notificar. */
    suspend fun check(ctx: Context, vault: Vault?): Boolean {
        val v = vault ?: return false
        val r = confere(ctx, v)
        return (r.notify.isNotEmpty() || r.upcoming.isNotEmpty()) && !permitido(ctx)
    }

    /** Ao sair de cena: confere os lembretes e publica o retrato do widget. */
    suspend fun refresh(ctx: Context, vault: Vault) {
        // Ticks queued by the widget reach the notes first, or the snapshot would show them again.
        runCatching { WidgetQueue.apply(ctx, vault) }
        val r = confere(ctx, vault)
        val s = AppSettingsStore.current
        val retrato = Snapshot.build(
            vault.id, s.appLock, AppSettings.visibleTasks(vault.openTasks(), s),
            Pins.list(ctx, vault.id), r.upcoming,
        )
        SnapshotStore.save(ctx, retrato)
        QuickWidget.refresh(ctx)
    }

    /** Desarma os alarmes anteriores e arma os de [lista] (os mais próximos, até o teto). */
    @Synchronized
    fun replan(ctx: Context, lista: List<SnapshotReminder>) {
        val am = ctx.getSystemService(AlarmManager::class.java) ?: return
        val antes = runCatching { JSONArray(prefs(ctx).getString(K_ALARMES, "[]")) }.getOrDefault(JSONArray())
        for (i in 0 until antes.length()) {
            val pi = alarme(ctx, antes.optString(i), null)
            am.cancel(pi)
            pi.cancel()
        }
        val plano = ReminderPlan.plan(lista, System.currentTimeMillis(), ZoneId.systemDefault())
        plano.forEach { a ->
            val pi = alarme(ctx, a.reminder.key, a.reminder)
            // Alarme exato só com a permissão; sem ela, o sistema pode atrasar um pouco.
            if (Build.VERSION.SDK_INT < 31 || am.canScheduleExactAlarms()) {
                am.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, a.atMillis, pi)
            } else {
                am.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, a.atMillis, pi)
            }
        }
        prefs(ctx).edit().putString(K_ALARMES, JSONArray(plano.map { it.reminder.key }).toString()).apply()
    }

    /** O broadcast do alarme de [key]; a ação leva a chave, para cada uma ter o seu. */
    private fun alarme(ctx: Context, key: String, r: SnapshotReminder?): PendingIntent {
        val i = Intent(ctx, ReminderReceiver::class.java).setAction("lembrete:$key")
        r?.let {
            i.putExtra("title", it.title).putExtra("key", it.key)
                .putExtra("time", it.time).putExtra("path", it.path)
        }
        return PendingIntent.getBroadcast(ctx, key.hashCode(), i,
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT)
    }
}
