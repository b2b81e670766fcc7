/*
 * Lists the optional features, each carrying the string key that identifies it.
 */
package br.com.ralvaza

/// Funcionalidades opcionais, cada uma identificada por sua chave.
enum class Feature(val key: String) {
    Tasks("tasks"),
    Cards("cards"),
    Audio("audio"),
}
