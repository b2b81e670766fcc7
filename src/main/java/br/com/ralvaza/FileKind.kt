/*
 * Enumerates the kinds a file in the vault can be classified as.
 */
package br.com.ralvaza

/// Tipo de um arquivo do cofre.
enum class FileKind {
    Note, Secure, Image, Pdf, Table, Base, Code, Audio, Desktop, Canvas, Other;
}
