/*
 * The background watch for a recovery of this account started elsewhere. arm keeps the events
 * credential in a private file and schedules RecoveryWatchWorker with WorkManager; each run of
 * check asks the account endpoint once and, when RecoveryWatchRules says so, records the pending
 * card and posts one notification. A 401 or a missing credential disarms the watch. The rules
 * live in RecoveryWatchRules and CloudRecoveryAlerts; this is the Android glue around them.
 */
package br.com.ralvaza

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import androidx.work.Constraints
import androidx.work.ExistingPeriodicWorkPolicy
import androidx.work.NetworkType
import androidx.work.PeriodicWorkRequestBuilder
import androidx.work.WorkManager
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** Vigia, em segundo plano, um pedido de recuperação da conta feito em outro aparelho. */
object RecoveryWatch {
    private const val WORK = "ralvaza-recovery-watch"
    /** Credencial da vigia, fora do backup. */
    private const val CRED_FILE = "recovery-watch.json"
    private const val CHANNEL = "cloud-recovery"
    private const val NOTIFICATION_ID = 0x5245
    /** Um pedido leva dias para valer: algumas consultas por dia bastam. */
    private const val INTERVAL_HOURS = 6L
    private const val TIMEOUT_MS = 20_000
    private const val MAX_BODY = 64L * 1024

    private fun credFile(ctx: Context) = File(ctx.applicationContext.noBackupFilesDir, CRED_FILE)

    /** Guarda a credencial atual do canal e agenda a consulta periódica. Sem credencial, nada. */
    suspend fun arm(context: Context) {
        val app = context.applicationContext
        val cfg = Cloud.eventsAuth(app) ?: return
        val cred = RecoveryWatchRules.Cred(cfg.server, cfg.token, cfg.client, cfg.channel)
        withContext(Dispatchers.IO) { credFile(app).writeText(RecoveryWatchRules.credJson(cred)) }
        val request = PeriodicWorkRequestBuilder<RecoveryWatchWorker>(INTERVAL_HOURS, TimeUnit.HOURS)
            .setConstraints(Constraints.Builder().setRequiredNetworkType(NetworkType.CONNECTED).build())
            .build()
        // KEEP: arming again only refreshes the credential, the schedule stays.
        WorkManager.getInstance(app).enqueueUniquePeriodicWork(WORK, ExistingPeriodicWorkPolicy.KEEP, request)
    }

    /** Cancela a vigia, apaga a credencial e a notificação. */
    fun disarm(context: Context) {
        val app = context.applicationContext
        runCatching { WorkManager.getInstance(app).cancelUniqueWork(WORK) }
        credFile(app).delete()
        cancelNotification(app)
    }

    fun cancelNotification(context: Context) {
        NotificationManagerCompat.from(context.applicationContext).cancel(NOTIFICATION_ID)
    }

    /** Uma consulta: o veredito das regras decide entre silêncio, aviso e parar. */
    suspend fun check(context: Context) {
        val app = context.applicationContext
        val raw = withContext(Dispatchers.IO) { credFile(app).takeIf { it.isFile }?.readText() }
        val cred = RecoveryWatchRules.credFrom(raw)
        if (cred == null) {
            disarm(app)
            return
        }
        // No answer (network, refused address) is silence, like any other unusable reply.
        val (status, body) = withContext(Dispatchers.IO) { get(cred) } ?: return
        val outcome = RecoveryWatchRules.outcome(
            status, body, CloudNoticeStore.recoveryNotified(app), CloudNoticeStore.recoveryDismissed(app),
        )
        when (outcome) {
            RecoveryWatchRules.Outcome.Quiet -> Unit
            RecoveryWatchRules.Outcome.Stop -> disarm(app)
            is RecoveryWatchRules.Outcome.Notify -> {
                CloudNoticeStore.recordRecoveryFromWatch(app, outcome.pending)
                notify(app, outcome.pending)
            }
        }
    }

    /** GET na conta com os cabeçalhos da credencial; null quando não houve resposta. */
    private fun get(cred: RecoveryWatchRules.Cred): Pair<Int, String>? {
        val url = runCatching { URL(RecoveryWatchRules.url(cred)) }.getOrNull() ?: return null
        if (!CloudHttpRules.allowed(url.protocol, url.host)) return null
        val conn = url.openConnection() as HttpURLConnection
        return try {
            conn.requestMethod = "GET"
            conn.connectTimeout = TIMEOUT_MS
            conn.readTimeout = TIMEOUT_MS
            for ((name, value) in CloudHttpRules.parseHeaders(RecoveryWatchRules.headers(cred))) {
                conn.addRequestProperty(name, value)
            }
            val status = conn.responseCode
            val out = ByteArrayOutputStream()
            val input = if (status >= 400) conn.errorStream else conn.inputStream
            input?.use {
                CloudHttpRules.pump(it, MAX_BODY, System.nanoTime() + TIMEOUT_MS * 1_000_000L, object : CloudHttp.BodySink {
                    override fun write(buf: ByteArray, len: Int): Boolean {
                        out.write(buf, 0, len)
                        return true
                    }
                }, conn.contentLengthLong)
            }
            status to out.toString("UTF-8")
        } catch (e: IOException) {
            null
        } finally {
            conn.disconnect()
        }
    }

    /** A notificação única do pedido; tocar nela abre o app, que relê a conta. */
    private fun notify(ctx: Context, p: RecoveryWatchRules.Pending) {
        val nm = NotificationManagerCompat.from(ctx)
        if (!nm.areNotificationsEnabled()) return
        val manager = ctx.getSystemService(NotificationManager::class.java)
        manager?.createNotificationChannel(
            NotificationChannel(CHANNEL, ctx.getString(R.string.cloud_recovery_channel), NotificationManager.IMPORTANCE_HIGH)
                .apply { description = ctx.getString(R.string.cloud_recovery_channel_desc) },
        )
        val open = Intent(ctx, MainActivity::class.java)
            .putExtra("abrir", "*aviso-nuvem")
            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP)
        val pi = PendingIntent.getActivity(
            ctx, NOTIFICATION_ID, open, PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT,
        )
        // executeAt is in epoch seconds, like the card's.
        val body = if (p.executeAt > 0) ctx.getString(R.string.cloud_recovery_notify_body, recoveryDateTime(p.executeAt))
        else ctx.getString(R.string.cloud_recovery_notify_body_nodate)
        val n = NotificationCompat.Builder(ctx, CHANNEL)
            .setSmallIcon(R.drawable.tb_cloud_lock)
            .setContentTitle(ctx.getString(R.string.cloud_recovery_alert_title))
            .setContentText(body)
            .setStyle(NotificationCompat.BigTextStyle().bigText(body))
            .setPriority(NotificationCompat.PRIORITY_HIGH)
            .setContentIntent(pi)
            .setAutoCancel(true)
            .build()
        try {
            nm.notify(NOTIFICATION_ID, n)
        } catch (e: SecurityException) {
            // Permission withdrawn between the check and the post: the card still shows in the app.
        }
    }
}
