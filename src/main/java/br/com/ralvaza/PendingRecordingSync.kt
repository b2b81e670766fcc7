/*
 * Takes the pending recordings queued for the open vault and appends each one's embed mark to the
 * note it came from, or to today's note when that fails. After any were taken, it bumps the
 * activity's rev counter and shows a single toast.
 */
package br.com.ralvaza

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State

// Coloca nas notas as gravações que ficaram pendentes para este cofre e avisa
// o usuário quando alguma foi guardada.
internal suspend fun syncPendingRecordings(
  activity: MainActivity,
  v: MutableState<Vault?>,
  gravacao: State<RecState>
) {
  val vault = v.value ?: return
  // Não mexe nas notas enquanto uma gravação está em andamento.
  if (gravacao.value.recording) return
  val pend = PendingRecordings.take(activity, vault.id)
  var embedded = false
  for (p in pend) {
    val mark = RecordingRoute.embed(p.rel)
    // Vai pra nota na qual nasceu; se não houver ou falhar, vai pra de hoje.
    val note = RecordingRoute.target(p.note, NoteSessions::current)
    // Success means the note was found and the append inside ExternalEdits.intoNote threw nothing;
    // any exception routes the mark to today's note instead.
    if (note != null && runCatching { ExternalEdits.intoNote(vault, note) { Notes.append(vault, note, mark) } }.isSuccess) {
      embedded = true
    } else {
      runCatching { ExternalEdits.intoToday(vault) { Notes.appendToday(vault, mark) } }
    }
  }
  if (pend.isNotEmpty()) {
    // One note-targeted success is enough to pick the note-specific message, even if other marks
    // went to today.
    activity.rev.intValue++
    activity.toast(activity.getString(if (embedded) R.string.recording_saved_note else R.string.recording_saved))
  }
}
