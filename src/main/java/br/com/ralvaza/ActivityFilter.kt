/*
 * Works as any (Any?) -> Boolean; null gives false.
 */
package br.com.ralvaza

import android.app.Activity

/** Filtro que mantém só os objetos que são uma Activity. */
object ActivityFilter : (Any?) -> Boolean {
    override fun invoke(value: Any?): Boolean = value is Activity
}
