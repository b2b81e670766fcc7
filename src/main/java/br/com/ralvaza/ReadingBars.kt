/*
 * Whether the note reader's bars are showing. Scrolling down the page hides them and scrolling up
 * brings them back, so a long read gets the whole screen.
 */
package br.com.ralvaza

/** Barras da leitura: aparentes ou recolhidas, pelo sentido da rolagem. */
object ReadingBars {
    /** Rolagem mínima, em px, que conta como gesto. */
    private const val LIMIAR = 12

    data class State(val shown: Boolean = true)

    /** O estado depois de rolar [dy] px (positivo = para baixo). */
    fun onScroll(s: State, dy: Int): State = when {
        dy > LIMIAR -> State(false)
        dy < -LIMIAR -> State(true)
        else -> s
    }
}
