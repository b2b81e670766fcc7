package br.com.ralvaza

// Erro de uma ação: tipo e código
data class ActError(val kind: ErrorKind, val code: String = "")
