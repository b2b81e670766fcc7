package br.com.ralvaza

/** Nota grande demais; carrega o tamanho. */
internal class NoteTooLargeException(val size: Long) : RuntimeException("too-large")
