/*
 * Serves as the default per-item content-type function for lane rows.
 */
package br.com.ralvaza

/** Content type used when none is given: always null. */
internal object LaneNullType  : Function1<Any?, Nothing?> {
	operator override fun
    invoke(item: Any?) = null
}
