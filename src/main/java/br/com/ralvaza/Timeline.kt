package br.com.ralvaza

import java.time.LocalDate

/** A timeline: a [start] date, [days] wide, with its [bars] and the [undated] rows. */
data class Timeline(val start: LocalDate, val days: Int, val bars: List<TimelineBar>, val undated: List<BaseRow>)
