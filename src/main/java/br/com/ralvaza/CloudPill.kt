/*
 * The small rounded status label of the cloud screens, coloured by its PillTone, and the texts of
 * the account and folder badges that CloudBadges derives.
 */
package br.com.ralvaza

import android.content.Context
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import java.text.DateFormat
import java.util.Date

/** Pílula de estado no tom pedido. */
@Composable
internal fun CloudPill(text: String, tone: PillTone) {
    val cs = MaterialTheme.colorScheme
    val (bg, fg) = when (tone) {
        PillTone.Neutral -> cs.surfaceVariant to cs.onSurfaceVariant
        PillTone.Accent -> cs.primaryContainer to cs.onPrimaryContainer
        PillTone.Ok -> cs.secondaryContainer to cs.onSecondaryContainer
        PillTone.Warn -> cs.tertiaryContainer to cs.onTertiaryContainer
        PillTone.Error -> cs.errorContainer to cs.onErrorContainer
    }
    Surface(shape = MaterialTheme.shapes.small, color = bg, contentColor = fg) {
        Text(text, style = MaterialTheme.typography.labelMedium, modifier = Modifier.padding(horizontal = 8.dp, vertical = 2.dp))
    }
}

/** Texto da pílula da conta; as datas vêm em segundos. */
internal fun accountBadgeText(ctx: Context, b: AccountBadge): String = when (b.kind) {
    AccountBadgeKind.UpToDate -> ctx.getString(R.string.cloud_pill_up_to_date)
    AccountBadgeKind.TrialUntil -> ctx.getString(R.string.cloud_pill_trial_until, badgeDate(b.until))
    AccountBadgeKind.FreeUntil -> ctx.getString(R.string.cloud_pill_free_until, badgeDate(b.until))
    AccountBadgeKind.ReadOnly -> ctx.getString(R.string.cloud_pill_readonly)
    AccountBadgeKind.Grace -> ctx.getString(R.string.cloud_pill_grace)
    AccountBadgeKind.Awaiting -> ctx.getString(R.string.cloud_pill_awaiting)
    AccountBadgeKind.Connected -> ctx.getString(R.string.cloud_pill_connected)
}

/** Texto da pílula de uma pasta. */
internal fun folderBadgeText(ctx: Context, b: FolderBadge): String = ctx.getString(
    when (b.kind) {
        FolderBadgeKind.UpToDate -> R.string.cloud_pill_up_to_date
        FolderBadgeKind.Syncing -> R.string.cloud_pill_syncing
        FolderBadgeKind.Error -> R.string.cloud_pill_error
        FolderBadgeKind.WaitingYou -> R.string.cloud_pill_waiting_you
        FolderBadgeKind.WaitingWifi -> R.string.cloud_pill_wifi
        FolderBadgeKind.Waiting -> R.string.cloud_pill_waiting
    },
)

private fun badgeDate(secs: Long): String = DateFormat.getDateInstance(DateFormat.MEDIUM).format(Date(secs * 1000))
