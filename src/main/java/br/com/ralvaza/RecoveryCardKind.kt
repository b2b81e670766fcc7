package br.com.ralvaza

/** Que cartão de recuperação o painel mostra: pedido pendente, bloqueado ou já efetuado. */
enum class RecoveryCardKind { Pending, Blocked, Entered }
