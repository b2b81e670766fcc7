/*
 * A tapped cell of the base table: the row, its column and the raw value, the same triple that the
 * cell editor opens on.
 */
package br.com.ralvaza

typealias BaseCell = CellTarget
