package br.com.ralvaza

/** Tons disponíveis para uma pílula. */
enum class PillTone { Neutral, Accent, Ok, Warn, Error }
