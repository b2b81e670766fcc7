package br.com.ralvaza

/** App theme: follow the device, or force light/dark. */
enum class ThemeMode(val key: String) { System("system"), Light("light"), Dark("dark") }
