package br.com.ralvaza

/** A forma em que uma base se mostra. */
enum class BaseForm { TABLE, GALLERY, BOARD, LIST, CALENDAR, TIMELINE }
