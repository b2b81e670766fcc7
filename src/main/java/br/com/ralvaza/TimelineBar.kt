/*
 * Bundles a row with an offset and a day count.
 */
package br.com.ralvaza

data class TimelineBar(val row: BaseRow, val offset: Int, val days: Int)
