/*
 * Draws one board lane as a column 260 dp wide: a single-line title with the lane value and its
 * row count, then a scrolling list of cards. An outer lazy list calls it once per index. Every
 * card receives the shared result and the onOpenNote callback.
 */
package br.com.ralvaza

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp

/** One fixed-width lane of the board: a header plus its cards. */
internal class BaseLaneItem(
	private val lanes: List<BaseLane>,
	private val result: BaseResult,
	private val onOpenNote: (String) -> Unit,
) {
	@Composable
    operator fun
    invoke(scope: LazyItemScope, index: Int) {
    		// The index must be a valid position in lanes, or the lookup throws.
    		val lane = lanes[index]
    		Column(
            	modifier = Modifier
                	.width((260).dp)
					.fillMaxHeight(),
            	verticalArrangement = Arrangement.Top,
            	horizontalAlignment = Alignment.Start,
        	) {
					Text(
                		text = lane.value.ifEmpty {stringResource(R.string.base_group_empty)}+" ("+lane.rows.size+")"
                		,modifier = Modifier.padding(vertical = (10).dp)
                		,style = MaterialTheme.typography.titleSmall
						,maxLines = (1)
						,overflow = TextOverflow.Ellipsis
            		)
				LazyColumn(
            		modifier = Modifier.fillMaxSize(),
            		contentPadding = PaddingValues(bottom = (12).dp),
            		verticalArrangement = Arrangement.spacedBy((8).dp),
        		) {
					val rows = lane.rows
						// Row paths serve as keys, so cards keep their state when rows move. Two
						// rows with the same path in one lane would clash as keys. Every row gets
						// a null content type through LaneNullType.
						items(
							count = rows.size
							,key = LaneKeyAdapter({ row: BaseRow -> row.path }, rows)
							,contentType = LaneContentTypeAdapter(LaneNullType, rows)
						) { rowIndex ->
           					BaseCardItem(rows[rowIndex],result,null,onOpenNote)
						}
				}
			}
	}
}
