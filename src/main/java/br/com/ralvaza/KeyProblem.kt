package br.com.ralvaza

/**
 * Problema ao cadastrar uma chave — por tipo, não string, para a mensagem ser montada na camada de UI.
 */
internal enum class KeyProblem { Empty, Invalid, Duplicate }
