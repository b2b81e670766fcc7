/*
 * Lists the main menu actions; declaration order sets each entry's ordinal.
 */
package br.com.ralvaza

/** Cada ação do menu principal. */
enum class MenuEntry {
    Template, NewFolder, NewBoard, NewSecure, Capture, Tags, Review, Sync, Spaces, Trash,
    Import, Export, Help, Settings;
}
