package br.com.ralvaza

/** O tipo de resposta de um campo de template: texto livre ou número. */
enum class FieldType { Text, Number }
