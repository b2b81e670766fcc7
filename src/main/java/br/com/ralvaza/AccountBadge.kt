package br.com.ralvaza

/** Badge da conta: tipo, tom e data limite (0 quando não há). */
data class AccountBadge(val kind: AccountBadgeKind, val tone: PillTone, val until: Long = 0L)
