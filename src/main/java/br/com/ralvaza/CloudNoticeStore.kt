/*
 * Keeps the cloud notice state in one private SharedPreferences file, as flat keys plus JSON
 * strings, and turns it back into the single notice to show. Every write gathers its keys into one
 * editor batch, applies it, and then raises a counter that observers watch so they know to query
 * again. current reads the stored state and hands it to CloudNotices, which holds the pure
 * decision rules. dismiss writes the marks that those rules compare against on later reads.
 * Recovery cards are derived by CloudRecoveryAlerts from the stored card and the dismissed mark.
 */
package br.com.ralvaza

import android.content.Context
import android.content.SharedPreferences
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import org.json.JSONArray
import org.json.JSONObject

/* Estado local dos avisos da nuvem: status do serviço, dados da conta, cartão de recuperação,
   anúncios de saúde por espaço e o que já foi dispensado. Dispensar é só local. */
object CloudNoticeStore {
    private const val PREFS = "ralvaza-nuvem-avisos"

    /**
     * The number itself means nothing. It only ever goes up by one per write, so StateFlow, which
     * skips equal values, emits on every change.
     */
    private val bump = MutableStateFlow(0)

    /* Muda a cada alteração gravada: quem mostra avisos pode ficar ouvindo. */
    val changes: StateFlow<Int> = bump

    private fun changed() {
        bump.value = bump.value + 1
    }

    private fun prefs(ctx: Context) = ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE)

    /* Versão do pacote instalado; vazio se não der para ler. */
    fun appVersion(ctx: Context): String = runCatching {
        // A missing versionName or a failed lookup both end up as the empty string.
        ctx.packageManager.getPackageInfo(ctx.packageName, 0).versionName
    }.getOrNull() ?: ""

    /* Guarda o status do serviço (só quando ok), REESCREVENDO COMPLETO, junto com a versão do
       app que o trouxe. */
    fun saveStatus(ctx: Context, s: CloudServiceStatus) {
        // A status that is not ok leaves the previously stored one in place and does not bump the
        // counter.
        if (!s.ok) return
        val obj = JSONObject()
            .put("phase", s.phase)
            .put("betaEndsAt", s.betaEndsAt)
            .put("update", s.update)
            .put("minVersion", s.minVersion)
            .put("recommendedVersion", s.recommendedVersion)
            .put("recommendedBy", s.recommendedBy)
            .put("trial", s.trial)
            .put("subscribe", s.subscribe)
        // statusBy lets CloudNotices.version ignore a status fetched before the app was updated.
        prefs(ctx).edit().putString("status", obj.toString())
            .putString("statusBy", appVersion(ctx)).apply()
        changed()
    }

    /* Status gravado por último; null se não houver ou não der para ler. */
    fun status(ctx: Context): CloudServiceStatus? {
        val raw = prefs(ctx).getString("status", null) ?: return null
        // The code field is not stored, so it is put back as "ok" before parsing. Only ok statuses
        // are ever saved.
        return runCatching { CloudJson.status(JSONObject(raw).put("code", "ok").toString()) }
            .getOrNull()
    }

    /* Com que versão do app o status guardado foi trazido. */
    fun statusBy(ctx: Context): String = prefs(ctx).getString("statusBy", "") ?: ""

    /* Guarda estágio e fim do beta da conta e aplica a recuperação, se vier. */
    fun saveAccount(ctx: Context, info: CloudAccountInfo) {
        // A non-ok response leaves the beta fields and the recovery card untouched.
        if (info.code != "ok") return
        prefs(ctx).edit()
            .putInt("betaStage", info.betaStage)
            .putLong("betaTrialEnds", info.trialEndsAt)
            .apply()
        // applyRecovery applies its own batch and bumps the counter, so an account with recovery
        // data causes two emissions.
        info.recovery?.let { applyRecovery(ctx, it) }
        changed()
    }

    // ── Recuperação agendada ───────────────────────────────────────────────────────────────

    /* Cartão gravado; null se ausente, ilegível ou de tipo desconhecido. */
    private fun recoveryCard(ctx: Context): CloudNotice.Recovery? {
        val raw = prefs(ctx).getString("recovery", null) ?: return null
        return runCatching {
            val o = JSONObject(raw)
            // The return null inside the inline lambda leaves recoveryCard directly, so an unknown
            // kind name yields null rather than a card.
            CloudNotice.Recovery(
                kind = RecoveryCardKind.entries.find { it.name == o.optString("kind") }
                    ?: return null,
                requestedAt = o.optLong("requestedAt"),
                executeAt = o.optLong("executeAt"),
                at = o.optLong("at"),
                acknowledged = o.optBoolean("acknowledged"),
            )
        }.getOrNull()
    }

    private fun putCard(
        e: android.content.SharedPreferences.Editor,
        card: CloudNotice.Recovery?,
    ) {
        // A null card removes the key, so recoveryCard then returns null.
        if (card == null) e.remove("recovery")
        else e.putString("recovery", JSONObject()
            .put("kind", card.kind.name)
            .put("requestedAt", card.requestedAt)
            .put("executeAt", card.executeAt)
            .put("at", card.at)
            .put("acknowledged", card.acknowledged).toString())
    }

    /* requestedAt do último pendente já notificado / já dispensado. */
    fun recoveryNotified(ctx: Context): Long = prefs(ctx).getLong("recoveryNotified", 0L)
    /**
     * Both marks default to 0 when nothing has been recorded.
     */
    fun recoveryDismissed(ctx: Context): Long = prefs(ctx).getLong("recoveryDismissed", 0L)

    /* Deriva o cartão a partir do que a conta informa (a regra mora em CloudRecoveryAlerts),
       marca o pendente como notificado e, havendo evento, cancela a notificação local. */
    fun applyRecovery(ctx: Context, info: CloudRecoveryInfo) {
        // The stored card and the dismissed requestedAt are passed in so the rule can tell whether
        // the server's pending request was already dismissed.
        val next = CloudRecoveryAlerts.card(recoveryCard(ctx), info, recoveryDismissed(ctx))
        val e = prefs(ctx).edit()
        putCard(e, next)
        // Only a pending event with a positive requestedAt moves the notified mark; other events
        // keep the previous one.
        if (info.event == "pending" && info.requestedAt > 0) e.putLong("recoveryNotified", info.requestedAt)
        e.apply()
        // Any event other than "none" cancels the local notification, even when no card results.
        if (info.event != "none") RecoveryWatch.cancelNotification(ctx)
        changed()
    }

    /* Pendente detectado localmente: grava o cartão e marca o requestedAt como notificado. */
    fun recordRecoveryFromWatch(ctx: Context, p: RecoveryWatchRules.Pending) {
        val e = prefs(ctx).edit()
        // The at and acknowledged fields take the Recovery defaults. The dismissed mark is left as
        // it was.
        putCard(e, CloudNotice.Recovery(RecoveryCardKind.Pending, p.requestedAt, p.executeAt))
        e.putLong("recoveryNotified", p.requestedAt).apply()
        changed()
    }

    fun forgetAccount(ctx: Context) {
        val p = prefs(ctx)
        val e = p.edit()
        e.remove("betaStage")
        e.remove("betaTrialEnds")
        // Clearing betaSeen lets another account's beta end show again. versionSeen and newsSeen
        // are kept.
        e.remove("betaSeen")
        // A recuperação é da conta: cartão e marcas saem junto.
        e.remove("recovery")
        e.remove("recoveryNotified")
        e.remove("recoveryDismissed")
        // Os anúncios de saúde de todos os espaços também.
        p.all.keys.filter { it.startsWith("health|") }.forEach { e.remove(it) }
        e.apply()
        changed()
    }

    /* Anúncio de saúde vindo do servidor: só grava os achados com notify; sem nenhum, nada
       é gravado. */
    fun recordHealth(ctx: Context, spaceId: String, items: List<CloudAnomaly>, now: Long) {
        val notified = items.filter { it.notify }
        // With nothing to notify, an earlier stored announcement for the space stays as it is.
        if (notified.isEmpty()) return
        val arr = JSONArray()
        for (a in notified) arr.put(JSONObject()
            .put("code", a.code).put("count", a.count).put("value", a.value)
            .put("paths", JSONArray(a.paths)))
        // Replaces the whole announcement for this space, stamped with the caller's now.
        prefs(ctx).edit().putString("health|$spaceId",
            JSONObject().put("at", now).put("items", arr).toString()).apply()
        changed()
    }

    /* Anúncio pendente de um espaço; null se não houver, se for ilegível ou vazio. */
    fun health(ctx: Context, spaceId: String): CloudNotice.Health? {
        val raw = prefs(ctx).getString("health|$spaceId", null) ?: return null
        return runCatching {
            val o = JSONObject(raw)
            val items = CloudJson.anomalies(o.optJSONArray("items"))
            // An announcement whose items parse to an empty list counts as none.
            if (items.isEmpty()) null else CloudNotice.Health(spaceId, items, o.optLong("at"))
        }.getOrNull()
    }

    /* O aviso a mostrar agora, já descontado o que foi dispensado. */
    fun current(ctx: Context, spaceId: String): CloudNotice? {
        val p = prefs(ctx)
        val v = CloudNotices.version(status(ctx), statusBy(ctx), appVersion(ctx),
            p.getString("versionSeen", "") ?: "")
        val b = CloudNotices.betaEnd(p.getInt("betaStage", 0), p.getLong("betaTrialEnds", 0L),
            p.getString("betaSeen", "") ?: "")
        // Without a stored status the phase is "", so News.beta is false.
        val n = CloudNotices.news(p.getBoolean("newsSeen", false),
            Cloud.mayHaveAccount(ctx), status(ctx)?.phase ?: "")
        // Only the health announcement of the given space takes part. Other spaces' entries stay
        // stored.
        return CloudNotices.pick(v, health(ctx, spaceId), b, n, recoveryCard(ctx))
    }

    /* Dispensa o aviso: versão e beta guardam a marca vista, saúde é apagada, novidade fica
       vista; recuperação some e, se pendente, grava o requestedAt como dispensado. */
    fun dismiss(ctx: Context, n: CloudNotice) {
        // All changes for one dismissal go in a single batch.
        val e = prefs(ctx).edit()
        when (n) {
            is CloudNotice.Version -> e.putString("versionSeen", n.mark)
            is CloudNotice.BetaEnd ->
                e.putString("betaSeen", CloudNotices.betaMark(n.trialEndsAt, n.stage))
            is CloudNotice.Health -> e.remove("health|${n.spaceId}")
            is CloudNotice.News -> e.putBoolean("newsSeen", true)
            is CloudNotice.Recovery -> {
                e.remove("recovery")
                // Only a pending card records its requestedAt as dismissed. Other kinds are just
                // removed, so a later applyRecovery can derive them again.
                if (n.kind == RecoveryCardKind.Pending) e.putLong("recoveryDismissed", n.requestedAt)
            }
        }
        e.apply()
        changed()
    }
}
