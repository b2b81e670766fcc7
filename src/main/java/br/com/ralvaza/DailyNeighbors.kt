/*
 * Holds the previous and next daily notes of a day, and reads a note's date from its file name.
 */
package br.com.ralvaza

import java.time.LocalDate

/**
 * Os daily notes vizinhos de um dia: o anterior ([prev]) e o seguinte ([next]).
 */
data class DailyNeighbors(val prev: String, val next: String) {
    /**
     * An ISO-style date name parses with any extension after the last dot; any other name throws
     * inside runCatching and becomes null.
     */
    companion object {
        /** A data de um daily note pelo próprio nome - ou null se o nome não é uma data. */
        fun dateOf(path: String): LocalDate? =
            runCatching { LocalDate.parse(path.substringAfterLast('/').substringBeforeLast('.')) }.getOrNull()
    }
}
