/*
 * Badge variants that AccountBadge pairs with a tone and an optional date.
 */
package br.com.ralvaza

enum class AccountBadgeKind { UpToDate, TrialUntil, FreeUntil, ReadOnly, Grace, Awaiting, Connected }
