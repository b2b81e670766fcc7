/*
 * Turns a widget height in dp into task and pinned row counts by subtracting fixed dp costs for
 * buttons and headers and dividing what remains by the row height.
 */
package br.com.ralvaza

/**
 * Distribuição de linhas do widget conforme a altura real na tela.
 *
 * Quando há tarefas E fixados, os fixados recebem cerca de um terço das
 * linhas (ao menos uma); se a altura não comporta duas linhas com os dois
 * cabeçalhos, só as tarefas são mostradas.
 * Só medidas em dp — não consulta dados de usuário.
 */
object WidgetLayout {

    private const val SECTION = 24 // cabeçalho da seção (dp)

    private const val ROW = 40 // uma linha de atividade (dp)

    private const val BUTTONS = 64 // barra + faixa de adicionar (dp)

    /** @return (linhas de tarefas, linhas de fixados) a renderizar para [heightDp]. */
    fun rows(heightDp: Int, tasks: Int, pins: Int): Pair<Int, Int> {
        // At most five task rows and three pinned rows are ever returned, whatever the height.
        val shownTasks = tasks.coerceAtMost(5)
        val shownPins = pins.coerceAtMost(3)
        // Linhas para uma única seção (um cabeçalho)
        val body = ((heightDp - BUTTONS - SECTION) / ROW).coerceAtLeast(0)
        // Linhas para duas seções (dois cabeçalhos)
        val totalRows = (heightDp - BUTTONS - SECTION - SECTION) / ROW
        return when {
            shownPins == 0 -> shownTasks.coerceAtMost(body) to 0

            shownTasks == 0 -> 0 to shownPins.coerceAtMost(body)

            totalRows < 2 -> shownTasks.coerceAtMost(body) to 0

            else -> {
                // Worked example: 300 dp with 4 tasks and 2 pins gives totalRows (300-64-48)/40 =
                // 4, so pins get 4/3 = 1, tasks get 3, and the result is (3, 1).
                val pinsRows = shownPins.coerceAtMost((totalRows / 3).coerceAtLeast(1))
                val taskRows = shownTasks.coerceAtMost(totalRows - pinsRows)
                // Pins take back rows the tasks left unused: 1 task and 3 pins with 6 rows gives
                // (1, 3).
                taskRows to shownPins.coerceAtMost(totalRows - taskRows)
            }
        }
    }
}
