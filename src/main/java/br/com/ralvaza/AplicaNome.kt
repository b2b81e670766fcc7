package br.com.ralvaza

import android.content.Context
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.sync.Mutex

// Aplica o nome da nota ao sair da edição (barra da nota).
internal suspend fun aplicaNome(
    trava: Mutex,
    emPacote: Boolean,
    novo: Boolean,
    vault: Vault,
    pasta: String,
    ext: String,
    rel: MutableState<String>,
    nomeEditado: MutableState<Boolean>,
    carimbo: String,
    nomeDono: MutableState<Boolean>,
    nomeCampo: MutableState<String>,
    nota: MutableState<OpenNote?>,
    ctxNota: Context,
    onFilesChanged: () -> Unit,
) = applyNoteName(trava, emPacote, novo, vault, pasta, ext, rel, nomeEditado, carimbo, nomeDono, nomeCampo, nota, ctxNota, onFilesChanged)
