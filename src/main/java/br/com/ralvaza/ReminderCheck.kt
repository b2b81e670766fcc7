package br.com.ralvaza

/**
 * Resultado de uma checagem: os lembretes que avisam agora, o conjunto de avisados
 * e os próximos ainda por vir.
 */
data class ReminderCheck(
    val notify: List<Reminder>,
    val notified: String,
    val upcoming: List<Reminder>
)
