/*
 * Captures the timeline, result, colors, paddings, gap, locale and selection state once. Each time
 * the object is invoked as list content, it forwards them with the receiving LazyListScope to
 * buildTimelineContent.
 */
package br.com.ralvaza

import androidx.compose.foundation.ScrollState
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.material3.ColorScheme
import androidx.compose.runtime.MutableIntState
import androidx.compose.ui.unit.Dp
import java.util.Locale

/** Builds the timeline list content. */
internal class TimelineContentLambda (
    
	
	private val timeline: Timeline?,
	private val result: BaseResult,
	private val colors: ColorScheme,
	private val scrollState: ScrollState,
	private val topPadding: Dp,
	private val bottomPadding: Dp,
	private val locale: Locale,
	private val onSelect: (String) -> Unit,
	private val selectedIndex: MutableIntState,
	private val gap: Dp,
) : Function1<LazyListScope, Unit> {
	operator override fun
    /**
     * The timeline may be null and is passed through unchanged, so buildTimelineContent decides
     * what happens when no timeline is present.
     */
    invoke(scope: LazyListScope) = buildTimelineContent(
                timeline,result,colors,scrollState,topPadding,bottomPadding,locale,onSelect,selectedIndex,gap,scope)
}
