package br.com.ralvaza

/**
 * Operação pendente vinda do widget: marcar [title] em [path] como
 * concluída. Identificada pelo TEXTO cru da linha ([line] só desempata):
 * se o arquivo mudou de forma enquanto o app estava trancado, a resolução
 * zero-ou-vários trata a tarefa como mudada e preserva o dado (quem
 * decide é WidgetQueue.resolve via openTasks do cofre vivo).
 */
data class WidgetOp(val space: String, val path: String, val line: Int, val title: String)
