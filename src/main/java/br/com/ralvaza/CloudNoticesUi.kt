/*
 * Turns cloud dashboard notices into localized title and body text, then draws them as Compose
 * cards with actions that depend on the notice kind. noticeText switches on the CloudNotice
 * subtype. It hands anomaly lines to anomalyText and anomalyNames, and recovery cards to
 * recoveryText. The result is a NoticeText whose warn flag chooses the error color.
 * CloudNoticeCard rebuilds that text on every composition and sends dismissal and navigation to
 * the caller's onDismiss and onCloud callbacks. Recovery buttons run their calls through cloudSafe
 * in the composition's coroutine scope, and CloudVersionLine reuses the version text for the
 * menu's about section.
 */
package br.com.ralvaza

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.widget.Toast
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedCard
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import java.text.DateFormat
import java.util.Date
import kotlin.math.abs
import kotlinx.coroutines.launch

// Página de releases aberta pelo botão "Atualizar".
const val ANDROID_UPDATE_URL = "https://releases.example/ralvaza/android/latest"

/** Data curta no idioma do dispositivo a partir de epoch em SEGUNDOS. */
private fun shortDate(secs: Long): String =
  DateFormat.getDateInstance(DateFormat.SHORT).format(Date(secs * 1000))

/** Nomes legíveis (último segmento do path) separados por vírgula, máx. 5 + ", …". */
fun anomalyNames(paths: List<String>): String {
  // Keeps only the last path segment, so "a/b/note.md" becomes "note.md" and a path with no '/'
  // stays whole; distinct runs after trimming, so the same file name in two folders counts once.
  val names = paths.map { it.substringAfterLast('/') }.distinct()
  val shown = names.take(5).joinToString(", ")
  // With 7 distinct names, the first five are joined and ", …" is added; with exactly 5 there is
  // no suffix, and an empty list gives "".
  return shown + if (names.size > 5) ", …" else ""
}

/** Uma anomalia → linha da mensagem; código desconhecido retorna null. */
private fun anomalyText(ctx: Context, a: CloudAnomaly): String? = when (a.code) {
  "resurrected" -> ctx.getString(R.string.cloud_health_resurrected, anomalyNames(a.paths))
  "integrity" -> ctx.getString(R.string.cloud_health_integrity)
  "repeated_conflict" -> ctx.getString(R.string.cloud_health_conflict, anomalyNames(a.paths))
  // `value` em ms; exibido em minutos.
  "clock_skew" -> ctx.getString(R.string.cloud_health_clock, (abs(a.value) / 60_000).toInt())
  "tree_mismatch" -> ctx.getString(R.string.cloud_health_mismatch, anomalyNames(a.paths))
  "mass_incoming_removal" -> ctx.getString(R.string.cloud_health_mass, a.count)
  else -> null
}

/** Texto de um aviso do dashboard (versão/beta/health/novidades/recuperação). */
private fun noticeText(ctx: Context, n: CloudNotice, spaceName: String): NoticeText = when (n) {
  is CloudNotice.Version -> if (n.required) NoticeText(
    ctx.getString(R.string.cloud_version_required_title),
    if (n.version.isEmpty()) ctx.getString(R.string.cloud_version_required_body_nover)
    else ctx.getString(R.string.cloud_version_required_body, n.version), warn = true
  ) else NoticeText(
    ctx.getString(R.string.cloud_version_recommended_title),
    if (n.by > 0) ctx.getString(R.string.cloud_version_recommended_by, n.version, shortDate(n.by))
    else ctx.getString(R.string.cloud_version_recommended, n.version), warn = false
  )
  is CloudNotice.BetaEnd -> {
    // Formatted once and shared by stages 2 to 4. Values are epoch seconds, so stage 1 subtracts
    // 14 * 86_400 seconds, which is 14 days before the trial end.
    val date = shortDate(n.trialEndsAt)
    // Any stage other than 1, 2 or 3, including 0 or a negative value, falls through to the last
    // branch, the only one with warn set.
    when (n.stage) {
      1 -> NoticeText(
        ctx.getString(R.string.cloud_beta_end1_title, shortDate(n.trialEndsAt - 14 * 86_400)),
        ctx.getString(R.string.cloud_beta_end1_body), warn = false
      )
      2 -> NoticeText(
        ctx.getString(R.string.cloud_beta_end2_title),
        ctx.getString(R.string.cloud_beta_end2_body, date), warn = false
      )
      3 -> NoticeText(
        ctx.getString(R.string.cloud_beta_end3_title, date),
        ctx.getString(R.string.cloud_beta_end3_body), warn = false
      )
      else -> NoticeText(
        ctx.getString(R.string.cloud_beta_end4_title),
        ctx.getString(R.string.cloud_beta_end4_body, date), warn = true
      )
    }
  }
  is CloudNotice.Health -> {
    // The "more" line is always appended, so the body keeps that line even when every anomaly code
    // is unknown and mapNotNull drops them all.
    val lines = n.items.mapNotNull { anomalyText(ctx, it) } +
      ctx.getString(R.string.cloud_health_more)
    // Health notices always show as warnings; the space name appears only in this title.
    NoticeText(ctx.getString(R.string.cloud_health_title, spaceName), lines.joinToString("\n"), warn = true)
  }
  is CloudNotice.News -> NoticeText(
    ctx.getString(if (n.beta) R.string.cloud_news_title_beta else R.string.cloud_news_title),
    ctx.getString(R.string.cloud_news_body), warn = false
  )
  is CloudNotice.Recovery -> recoveryText(ctx, n)
}

/** Mapeia o cartão de recuperação em linhas do cartão (strings localizadas do app). */
private fun recoveryText(ctx: Context, n: CloudNotice.Recovery): NoticeText = when (n.kind) {
  RecoveryCardKind.Pending -> {
    // executeAt is compared with currentTimeMillis() / 1000, so it is in epoch seconds. Zero or
    // below picks the undated text, a future time picks the scheduled text, and now or earlier
    // picks the "due" variant.
    val date = when {
      n.executeAt <= 0L -> ctx.getString(R.string.cloud_recovery_alert_body_nodate)
      n.executeAt > System.currentTimeMillis() / 1000 -> ctx.getString(
        R.string.cloud_recovery_alert_body, recoveryDateTime(n.executeAt)
      )
      else -> ctx.getString(R.string.cloud_recovery_alert_body_due, recoveryDateTime(n.executeAt))
    }
    // The hint line always follows the date line, whichever of the three variants was chosen.
    NoticeText(
      ctx.getString(R.string.cloud_recovery_alert_title),
      date + "\n" + ctx.getString(R.string.cloud_recovery_alert_hint), warn = true
    )
  }
  // A blocked recovery is never shown as a warning; an `at` of zero or below selects the undated
  // body.
  RecoveryCardKind.Blocked -> NoticeText(
    ctx.getString(R.string.cloud_recovery_blocked_title),
    if (n.at > 0L) ctx.getString(R.string.cloud_recovery_blocked_body, recoveryDateTime(n.at))
    else ctx.getString(R.string.cloud_recovery_blocked_body_nodate), warn = false
  )
  // Uses `at` when it is positive and otherwise falls back to executeAt. There is no undated
  // variant here, so recoveryDateTime gets executeAt as it is.
  RecoveryCardKind.Entered -> NoticeText(
    ctx.getString(R.string.cloud_recovery_entered_title),
    ctx.getString(
      R.string.cloud_recovery_entered_body,
      recoveryDateTime(if (n.at > 0L) n.at else n.executeAt)
    ),
    // Em vermelho enquanto o aparelho não reconheceu o reset.
    warn = !n.acknowledged
  )
}

/**
 * Aviso do dashboard do serviço, no estilo dos cards do app: título + texto, ações à
 * direita — dispensar sempre; "Atualizar" abre a página de releases no navegador;
 * "Abrir painel" leva à tela Cloud do app.
 */
@Composable
fun CloudNoticeCard(notice: CloudNotice, spaceName: String, onCloud: () -> Unit, onDismiss: () -> Unit) {
  val ctx = LocalContext.current
  // Coroutines started from the buttons belong to this composition and are cancelled when the card
  // leaves it. The busy flag is keyed on notice, so a different notice starts with its actions
  // enabled.
  val scope = rememberCoroutineScope()
  // Desabilita as ações enquanto a chamada de rede está em andamento.
  var ocupado by remember(notice) { mutableStateOf(false) }
  // Rebuilt on every recomposition from the current context and notice, so nothing is cached
  // between notices.
  val t = noticeText(ctx, notice, spaceName)
  OutlinedCard(Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 4.dp)) {
    Column(
      Modifier.padding(start = 16.dp, top = 12.dp, end = 8.dp, bottom = 4.dp),
      verticalArrangement = Arrangement.spacedBy(4.dp)
    ) {
      // warn is the only thing that switches the title between the error color and the normal
      // color.
      Text(
        t.title,
        style = MaterialTheme.typography.titleSmall,
        color = if (t.warn) MaterialTheme.colorScheme.error else MaterialTheme.colorScheme.onSurface
      )
      Text(t.body, style = MaterialTheme.typography.bodyMedium, modifier = Modifier.padding(end = 8.dp))
      // Buttons are right-aligned and declared dismiss-first, so the dismiss action always sits to
      // the left of the primary action.
      Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.End, verticalAlignment = Alignment.Top) {
        when (notice) {
          is CloudNotice.Version -> {
            TextButton(onDismiss) { Text(ctx.getString(R.string.cloud_notice_dismiss)) }
            // runCatching swallows any failure to start the activity, such as no app handling the
            // URL, so the tap then does nothing.
            TextButton(onClick = {
              runCatching { ctx.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(ANDROID_UPDATE_URL))) }
            }) { Text(ctx.getString(R.string.cloud_notice_update)) }
          }
          is CloudNotice.BetaEnd -> {
            TextButton(onDismiss) { Text(ctx.getString(R.string.cloud_beta_end_later)) }
            // Dismisses the notice first, then calls onCloud to move to the Cloud screen.
            TextButton(onClick = { onDismiss(); onCloud() }) { Text(ctx.getString(R.string.cloud_beta_end_plans)) }
          }
          is CloudNotice.Health -> {
            TextButton(onDismiss) { Text(ctx.getString(R.string.cloud_health_dismiss)) }
          }
          is CloudNotice.News -> {
            TextButton(onDismiss) { Text(ctx.getString(R.string.cloud_news_dismiss)) }
            TextButton(onClick = { onDismiss(); onCloud() }) { Text(ctx.getString(R.string.cloud_news_open)) }
          }
          is CloudNotice.Recovery -> when (notice.kind) {
            RecoveryCardKind.Pending -> {
              // Acknowledges through Cloud.recoveryAck, with cloudSafe supplying "internal" on
              // failure. onDismiss runs after the call whatever it returns, and the button is
              // disabled only while the block call is in progress.
              TextButton(onClick = {
                scope.launch { cloudSafe({ "internal" }) { Cloud.recoveryAck(ctx) }; onDismiss() }
              }, enabled = !ocupado) { Text(ctx.getString(R.string.cloud_recovery_later)) }
              TextButton(onClick = {
                ocupado = true
                scope.launch {
                  // The fallback pair "internal" to null means a failed call produces no info and
                  // a status that leads to the toast branch.
                  val (status2, info) = cloudSafe({ "internal" to null }) { Cloud.recoveryBlock(ctx) }
                  // Cleared before branching, so both buttons are enabled again even when the call
                  // failed.
                  ocupado = false
                  // Both "ok" and "not_found" count as success. With info whose event is "none"
                  // the card is dismissed; any other event goes to CloudNoticeStore.applyRecovery
                  // instead of a dismiss.
                  if (info != null && (status2 == "ok" || status2 == "not_found")) {
                    if (info.event == "none") onDismiss() else CloudNoticeStore.applyRecovery(ctx, info)
                  } else if (status2 == "ok" || status2 == "not_found") {
                    // Success without info just dismisses the card.
                    onDismiss()
                  } else {
                    // Any other status, including the "internal" fallback, is shown to the user in
                    // the toast text.
                    Toast.makeText(ctx, ctx.getString(R.string.cloud_recovery_block_failed, status2), Toast.LENGTH_LONG).show()
                  }
                }
              }, enabled = !ocupado) { Text(ctx.getString(R.string.cloud_recovery_block)) }
            }
            RecoveryCardKind.Blocked -> TextButton(onDismiss) {
              Text(ctx.getString(R.string.cloud_recovery_blocked_dismiss))
            }
            RecoveryCardKind.Entered -> {
              TextButton(onDismiss) { Text(ctx.getString(R.string.cloud_recovery_entered_dismiss)) }
              // Reuses the news "open" label; the card is dismissed before onCloud navigates.
              TextButton(onClick = { onDismiss(); onCloud() }) { Text(ctx.getString(R.string.cloud_news_open)) }
            }
          }
        }
      }
    }
  }
}

/**
 * Linha da versão atual na seção "Sobre" do menu: exibida quando há aviso de versão
 * (recomendada/obrigatória), com ação "Atualizar"; sem aviso, nada é exibido.
 */
@Composable
fun CloudVersionLine(status: CloudServiceStatus) {
  val ctx = LocalContext.current
  // When CloudNotices.version returns null, the composable returns early and renders nothing. It
  // is passed the live status, the stored statusBy value, the app version and an empty string.
  val n = CloudNotices.version(
    status, CloudNoticeStore.statusBy(ctx), CloudNoticeStore.appVersion(ctx), ""
  ) ?: return
  val t = noticeText(ctx, n, "")  // sem contexto de espaço: as linhas de versão independem
  Column(verticalArrangement = Arrangement.spacedBy(2.dp)) {
    Text(
      t.body,
      style = MaterialTheme.typography.bodyMedium,
      color = if (t.warn) MaterialTheme.colorScheme.error else MaterialTheme.colorScheme.onSurfaceVariant
    )
    // Opens the same release page as the card's "Update" button, and launch failures are swallowed
    // in the same way.
    TextButton(onClick = {
      runCatching { ctx.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(ANDROID_UPDATE_URL))) }
    }) { Text(ctx.getString(R.string.cloud_notice_update)) }
  }
}

/** Selo discreto de beta. */
@Composable
fun BetaBadge() {
  // Uses the small shape and the secondary container color, with no vertical padding so the badge
  // stays as tall as the label text.
  Surface(shape = MaterialTheme.shapes.small, color = MaterialTheme.colorScheme.secondaryContainer) {
    Text(
      "BETA",
      style = MaterialTheme.typography.labelSmall,
      modifier = Modifier.padding(horizontal = 4.dp, vertical = 0.dp)
    )
  }
}
