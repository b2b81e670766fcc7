/*
 * Refreshes the cloud reminder state, setting no reminder and a zero change time when the fetch
 * fails. It fetches a second time only when nothing is due and the notice check returns true.
 */
package br.com.ralvaza

import androidx.compose.runtime.MutableState

// Busca na nuvem os lembretes pendentes. Se não houver lembrete a mostrar e a
// checagem de avisos da nuvem indicar novidade, consulta de novo.
suspend fun reminderCloudCheck(activity: MainActivity, lembreteNuvem: MutableState<CloudReminderKind?>, trocadaEm: MutableState<Long>) {
  val d = runCatching { Cloud.reminders(activity) }.getOrNull()
  lembreteNuvem.value = d?.let { CloudReminderRules.next(it) }
  trocadaEm.value = d?.phraseChangedElsewhereAt ?: 0L
  val agora = lembreteNuvem.value != null
  val aviso = runCatching { CloudNoticeCheck.run(activity) }.getOrDefault(false)
  if (!agora && aviso) {
    val r2 = runCatching { Cloud.reminders(activity) }.getOrNull()
    // The second result is applied only when it reports a positive change time; otherwise the
    // first values stay.
    if (r2 != null && r2.phraseChangedElsewhereAt > 0) {
      trocadaEm.value = r2.phraseChangedElsewhereAt
      lembreteNuvem.value = CloudReminderRules.next(r2)
    }
  }
}
