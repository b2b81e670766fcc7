/*
 * Splits table rows into groups by the value the core computed for the view's group field
 * (BaseRow.group), in the order each value first appears. Without a group field all rows form one
 * group.
 */
package br.com.ralvaza

fun groupRows(rows: List<BaseRow>, groupField: String): List<BaseLane> =
    if (groupField.isEmpty()) listOf(BaseLane("", rows))
    else boardLanes(emptyList(), rows)
