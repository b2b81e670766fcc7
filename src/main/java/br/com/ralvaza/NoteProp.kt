package br.com.ralvaza

/**
 * Uma propriedade de nota: chave, valor, itens individuais, se é aninhada (`nested`) e o tipo
 * (`kind`, vazio por padrão).
 */
data class NoteProp(
    val key: String,
    val value: String,
    val items: List<String>,
    val nested: Boolean,
    val kind: String = "",
)
