/*
 * Immutable data record holding three Long values: at, versions and bytes.
 */
package br.com.ralvaza

data class CloudAutoFreed(val at: Long, val versions: Long, val bytes: Long)
