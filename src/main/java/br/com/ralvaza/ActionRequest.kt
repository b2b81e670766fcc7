/*
 * A change to one task, asked for by a field of the task screen. The action receives the task's
 * current numeric id, which the screen looks up from the guid just before running it (idAtual).
 */
package br.com.ralvaza

/** Pedido de alteração da tarefa; [action] recebe o id atual da tarefa no quadro. */
internal class ActionRequest(val action: suspend (Int) -> Unit)
