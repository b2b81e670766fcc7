/*
 * Joins a vault-relative folder and a name into one relative path.
 */
package br.com.ralvaza

/** `join("", "a.md")` → `a.md`; `join("p", "a.md")` → `p/a.md`. A raiz é a string vazia. */
fun join(dir: String, name: String): String = if (dir.isEmpty()) name else "$dir/$name"
