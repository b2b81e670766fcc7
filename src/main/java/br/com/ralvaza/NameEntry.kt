/*
 * Holds a path, whether it is a directory, and its key.
 */
package br.com.ralvaza

data class NameEntry(val path: String, val isDir: Boolean, val key: String)
