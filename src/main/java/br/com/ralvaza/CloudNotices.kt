/*
 * Pure rules that turn stored values into at most one notice. Each builder returns null when there
 * is nothing to show, or when its mark matches the mark stored at dismissal. pick then chooses one
 * by fixed priority. The marks are pipe-joined strings that CloudNoticeStore.dismiss saves and
 * feeds back here.
 */
package br.com.ralvaza

/* Decisão do aviso a mostrar (puro, sem Android). Cada tipo volta só quando o conteúdo
   muda em relação ao que foi dispensado. */
object CloudNotices {
    /* Assinatura do status que motivou o aviso: dispensa não volta enquanto o servidor disser
       a mesma coisa; qualquer mudança reabre. */
    fun versionMark(s: CloudServiceStatus): String =
        "${s.update}|${s.recommendedVersion}|${s.minVersion}|${s.recommendedBy}"

    /* Aviso de versão (required/recommended); nada se não houver status, se ele foi trazido
       por outra versão do app, se o update for outro ou se a marca já foi vista. */
    fun version(
        s: CloudServiceStatus?, askedBy: String, appVersion: String, seen: String,
    ): CloudNotice.Version? {
        // Example: a status saved while the app was at 1.2, read after updating to 1.3, is ignored
        // until a new status is saved.
        if (s == null || askedBy != appVersion) return null
        val required = when (s.update) {
            "required" -> true
            "recommended" -> false
            else -> return null
        }
        val mark = versionMark(s)
        // Example: update "recommended", recommendedVersion "2.0", minVersion "1.5", recommendedBy
        // 0 gives the mark "recommended|2.0|1.5|0". If seen equals it, nothing is shown.
        if (mark == seen) return null
        return CloudNotice.Version(
            required,
            if (required) s.minVersion else s.recommendedVersion,
            if (required) 0L else s.recommendedBy, mark,
        )
    }

    /* Marca do aviso de fim do beta já visto. */
    fun betaMark(trialEndsAt: Long, stage: Int): String = "$trialEndsAt|$stage"

    fun betaEnd(stage: Int, trialEndsAt: Long, seen: String): CloudNotice.BetaEnd? {
        // Both values must be positive. Zero is what the store returns when no account data was
        // saved.
        if (stage <= 0 || trialEndsAt <= 0L) return null
        val parts = seen.split('|')
        // Example: seen "500|2" hides stage 2 or lower for trialEndsAt 500, but stage 3 or a new
        // end time shows again. An unparsable stage counts as 0.
        if (parts.size == 2 && parts[0].toLongOrNull() == trialEndsAt &&
            (parts[1].toIntOrNull() ?: 0) >= stage) return null
        return CloudNotice.BetaEnd(stage, trialEndsAt)
    }

    /* Anúncio de novidade: só para quem ainda não viu e não pode ter conta na nuvem. */
    fun news(seen: Boolean, mayHaveAccount: Boolean, phase: String): CloudNotice.News? {
        if (seen || mayHaveAccount) return null
        return CloudNotice.News(beta = phase == "beta")
    }

    /* Prioridade: recuperação, versão obrigatória, saúde, beta a partir do estágio 4,
       versão recomendada, beta, novidade. */
    fun pick(
        version: CloudNotice.Version?, health: CloudNotice.Health?, beta: CloudNotice.BetaEnd?,
        news: CloudNotice.News?, recovery: CloudNotice.Recovery? = null,
    ): CloudNotice? = when {
        recovery != null -> recovery
        version != null && version.required -> version
        health != null -> health
        // A beta notice below stage 4 falls behind a recommended version.
        beta != null && beta.stage >= 4 -> beta
        else -> version ?: beta ?: news
    }
}
