/*
 * Lists every destination the app can show, each holding only the path, bundle, id or term needed
 * to open it. Because the interface is sealed, a when over Screen can be exhaustive, and data
 * classes compare by their fields.
 */
package br.com.ralvaza

sealed interface Screen {
    data object Spaces : Screen
    data class Folder(val relDir: String) : Screen
    /**
     * Only relPath is required, so Note("a.md") equals Note("a.md", "", false, "") because omitted
     * arguments take these defaults.
     */
    data class Note(
        val relPath: String,
        val anchor: String = "", // scroll para este cabeçalho ao abrir
        val edit: Boolean = false, // abre direto em edição
        val find: String = "", // abre a busca-na-nota já com este termo
    ) : Screen
    data class Code(val relPath: String, val edit: Boolean = false) : Screen
    data class Base(val relPath: String) : Screen
    data class Image(val relPath: String) : Screen
    data class Canvas(val relPath: String) : Screen
    data class Board(val relBundle: String) : Screen
    data class Notebook(val relBundle: String) : Screen
    data class Pdf(val relPath: String) : Screen
    data class Audio(val relPath: String) : Screen
    data class Secure(val relPath: String) : Screen
    data class Repos(val accountId: String) : Screen
    data object Tasks : Screen
    data class Help(val section: String) : Screen
    /**
     * Both the bundle and the guid are part of equality, so the same guid under two bundles gives
     * two different screens.
     */
    data class Task(val relBundle: String, val guid: String) : Screen
    data object Calendar : Screen
    data object Flash : Screen
    data object Accounts : Screen
    data object Search : Screen
    data class Desktop(val relPath: String) : Screen
    data object Settings : Screen
    data class Tags(val tag: String) : Screen
    data object Sync : Screen
    /**
     * "Novo Markdown": cria uma nota na pasta [relDir]; [name] é opcional (vazio por padrão).
     */
    data class NewNote(val relDir: String, val id: Long, val name: String = "") : Screen
    /** Import & Cloud. */
    data object Cloud : Screen
    /** Editor visual de tabela secreta. */
    data class Table(val relPath: String) : Screen
    /** Editor de tabela autônoma. */
    data class TableDoc(val relBundle: String) : Screen
    /**
     * Destinations without arguments are data objects, so each has a single instance and a
     * readable toString.
     */
    data object Trash : Screen
}
