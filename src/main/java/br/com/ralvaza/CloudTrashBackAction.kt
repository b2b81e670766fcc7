package br.com.ralvaza

import androidx.compose.runtime.Composable

// Ação de voltar da tela da lixeira.
@Composable
internal fun CloudTrashBackAction(onBack: () -> Unit) = BackAction(onBack)
