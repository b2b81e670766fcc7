/*
 * How a base table is split into groups: the field the rows are grouped by and, when already
 * computed, the lanes themselves (null lets the table group the rows itself).
 */
package br.com.ralvaza

data class BaseGrouping(val field: String, val lanes: List<BaseLane>? = null)
