package br.com.ralvaza

/**
 * Uma coluna de uma base, como a exibição a recebe.
 */
data class BaseColumn(
    val field: String,
    val label: String,
    /** O tipo de valor guardado (`text`, `select`, `date`…), não como se mostra. */
    val kind: String = "text",
    /** Se a coluna só se lê. */
    val readOnly: Boolean = true,
    /** Valores aceitos num `select`. */
    val options: List<String> = emptyList(),
    /** Cor de cada valor de um `select`. */
    val tones: Map<String, String> = emptyMap(),
    /**
     * Nome mostrado no lugar do valor bruto guardado num arquivo. `kind` diz o
     * que a coluna é; isto diz o que o valor é.
     */
    val labels: Map<String, String> = emptyMap(),
)
