/*
 * Editing modes for a cell that has content.
 */
package br.com.ralvaza

/**
 * Como uma célula com conteúdo se mexe.
 */
enum class CellEditor {
    NONE,
    CHECKBOX,
    SELECT,
    DATE,
    TEXT,
}
