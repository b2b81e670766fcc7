package br.com.ralvaza

/**
 * Um link do mapa de conexões: o caminho da nota ("" = alvo que não existe), o título, o trecho
 * onde o link aparece (só nos backlinks) e o alvo como foi escrito (só nos links de saída).
 */
data class ConnectionLink(
    val path: String,
    val title: String,
    val snippet: String,
    val target: String = "",
)
