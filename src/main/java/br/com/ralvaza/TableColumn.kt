package br.com.ralvaza

/** One table column schema. */
data class TableColumn(val id: String, val name: String, val type: String, val editable: Boolean, val options: List<String>)
