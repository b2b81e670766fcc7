package br.com.ralvaza

/** Modelo pendente: chave, nota alvo, título e campos. */
internal data class PendingTemplate(
    val key: String,
    val rel: String,
    val title: String,
    val fields: List<TemplateField>,
)
