package br.com.ralvaza

// Grava uma nota vinda do editor.
internal suspend fun saveEditorNote(disk: EditorDisk, s: String) { disk.save(s) }
