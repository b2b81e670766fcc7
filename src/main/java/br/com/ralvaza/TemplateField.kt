package br.com.ralvaza

/** A template field: its [label] and the [options] to pick from. */
data class TemplateField(val label: String, val options: List<String>)
