package br.com.ralvaza

/**
 * The kind of one property row: text, number, date, checkbox, link,
 * multi-value list, or nested.
 */
enum class PropKind { Text, Number, Date, Checkbox, Link, List, Nested }
