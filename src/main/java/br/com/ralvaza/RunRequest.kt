/*
 * Dispatches one pending request string. Strings starting with '*' open screens, set dialog flags
 * or control recording, and any other string opens a file. The pending request is cleared before
 * acting, requests whose feature is off are refused, and suspending work is launched on the given
 * scope.
 */
package br.com.ralvaza

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Trata um pedido de navegação pendente: telas internas, gravação, tarefas e
 * notas.
 */
internal suspend fun MainActivity.runRequest(
    ref: String?,
    abrir: (Screen) -> Unit,
    scope: CoroutineScope,
    vState: MutableState<Vault?>,
    buscaState: MutableState<String>,
    capturaState: MutableState<String?>,
    sobreState: MutableState<Boolean>,
    gravarState: MutableState<Boolean>,
) {
    // Returning here happens before pedido is cleared, so without a vault the pending value stays
    // set.
    val vault = vState.value ?: return
    if (ref == null) return
    // Cleared before any branch runs, including the disabled-feature exit below.
    pedido.value = null

    // Superfície por trás de capacidade: a opção desligada não navega nem roda.
    val capacidade = AppSettings.featureOfRequest(ref)
    if (capacidade != null && !AppSettingsStore.current.enabled(capacidade)) {
        toast(getString(R.string.feature_off)); return
    }
    when {
        // A failed lookup of today's note opens nothing. The lookup runs on the scope: clearing
        // pedido above restarts the effect that called this, which would cancel it mid-wait.
        ref == "*hoje" -> scope.launch { runCatching { vault.todayNote() }
            .getOrNull()?.let { abrir(Screen.Note(it, edit = true)) } }
        ref == "*buscar" -> { buscaState.value = ""; abrir(Screen.Search) }
        // For example '*buscar:foo' fills the search with 'foo', while plain '*buscar' above
        // empties it.
        ref.startsWith("*buscar:") -> { buscaState.value = ref.removePrefix("*buscar:"); abrir(Screen.Search) }
        ref == "*pendencias" -> abrir(Screen.Tasks)
        // The widget's new-task and photo buttons ask for the capture as a task line or a camera photo.
        ref == "*captura" || ref == "*captura-tarefa" || ref == "*foto" -> capturaState.value = ref
        ref == "*sobre" -> sobreState.value = true
        ref == "*revisar" -> abrir(Screen.Flash)
        ref == "*gravar" -> gravarState.value = true
        ref == "*parar" -> RecordingService.stop(this)
        ref == "*pausar" -> RecordingService.pause(this)
        ref == "*retomar" -> RecordingService.resume(this)
        ref == "*descartar" -> RecordingService.discard(this)
        ref == "*nova" -> abrir(Screen.NewNote("", System.currentTimeMillis()))
        ref == "*espacos" -> abrir(Screen.Spaces)
        ref == "*config" -> abrir(Screen.Settings)
        ref == "*lixeira" -> abrir(Screen.Trash)
        ref == "*etiquetas" -> abrir(Screen.Tags(""))
        ref == "*calendario" -> abrir(Screen.Calendar)
        ref == "*contas" -> abrir(Screen.Accounts)
        ref.startsWith("*ajuda:") -> abrir(Screen.Help(ref.removePrefix("*ajuda:")))
        ref == "*sincronizar" -> abrir(Screen.Sync)
        ref == "*nuvem" -> abrir(Screen.Cloud)
        // A leitura da conta suspende, então roda em outra corrotina.
        ref == "*aviso-nuvem" -> scope.launch { cloudNoticeAccount() }
        ref.startsWith("*editar:") -> {
            val ferramenta = ref.removePrefix("*editar:")
            // Code files open in the code editor and everything else opens as a note, both in edit
            // mode.
            abrir(
                if (fileKind(ferramenta) == FileKind.Code) Screen.Code(ferramenta, edit = true)
                else Screen.Note(ferramenta, edit = true),
            )
        }
        ref.startsWith("*tarefa:") -> {
            val valor = ref.removePrefix("*tarefa:")
            // For '*tarefa:Board|Title' the board is 'Board', and openTask takes the title after
            // '|'.
            val quadro = valor.substringBefore('|')
            scope.launch { openTask(abrir, quadro, vault, valor) }
        }
        // The extension check ignores case. Other strings are split at the first '#', with a
        // missing '#' giving an empty part, and a null screen opens nothing.
        ref.endsWith(".lnq", true) -> abrir(Screen.Base(ref))
        else -> screenFor(ref.substringBefore('#'), ref.substringAfter('#', ""))?.let(abrir)
    }
}
