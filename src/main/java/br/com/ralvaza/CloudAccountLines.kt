/*
 * Maps an account info to a display line, passing along only the timestamp that the chosen state
 * uses.
 */
package br.com.ralvaza

/**
 * Enquadra o estado da conta na nuvem em uma linha de exibição. Pagamento pendente tem
 * prioridade sobre o estado da conta; estados não reconhecidos contam como ativos.
 */
object CloudAccountLines {
    fun of(i: CloudAccountInfo): AccountLine = when {
        i.awaitingPayment -> AccountLine.Awaiting
        i.accountState == "read_only" -> AccountLine.ReadOnly(i.purgeAt)
        i.accountState == "grace" -> AccountLine.Grace(i.graceUntil)
        // Matching is exact and case-sensitive, so an accountState of "Trial" falls through to
        // Active.
        i.accountState == "trial" -> AccountLine.Trial(i.trialEndsAt)
        else -> AccountLine.Active
    }
}
