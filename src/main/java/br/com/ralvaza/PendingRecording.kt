package br.com.ralvaza

/** Gravação pendente: caminho relativo ao cofre e a nota associada. */
data class PendingRecording(val rel: String, val note: String)
