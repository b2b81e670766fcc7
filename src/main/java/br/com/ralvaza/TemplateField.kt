package br.com.ralvaza

/** A template field: its [label], the [options] to pick from and the [type] of answer it takes. */
data class TemplateField(val label: String, val options: List<String>, val type: FieldType = FieldType.Text)
