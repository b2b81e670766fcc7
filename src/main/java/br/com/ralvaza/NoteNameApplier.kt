package br.com.ralvaza

import android.content.Context

import androidx.compose.runtime.MutableState

import kotlinx.coroutines.sync.Mutex

// Aplica à nota o nome editado pelo usuário.
internal suspend fun aplicaNome(
    mutex: Mutex,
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
) = noteScreenAplicaNome(
    mutex,
    emPacote,
    novo,
    vault,
    pasta,
    ext,
    rel,
    nomeEditado,
    carimbo,
    nomeDono,
    nomeCampo,
    nota,
    ctxNota,
    onFilesChanged
)
