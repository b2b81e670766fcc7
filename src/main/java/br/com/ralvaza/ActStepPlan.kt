/*
 * A wizard step list and the index of the current step, which step reads.
 */
package br.com.ralvaza

data class ActStepPlan(val steps: List<ActStep>, val current: Int) {
    val step: ActStep get() = steps[current]
}
