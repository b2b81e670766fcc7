/*
 * Lists the two kinds of sync: Git and cloud.
 */
package br.com.ralvaza

enum class SyncKind { Git, Cloud }
