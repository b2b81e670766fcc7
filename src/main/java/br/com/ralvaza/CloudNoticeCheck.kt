/*
 * Reads from the service what the dashboard notices are made of: the service status (version and
 * beta notices) and the account (beta stage and recovery card), saving both in CloudNoticeStore.
 * A successful account read also re-arms the recovery watch with the current credential.
 */
package br.com.ralvaza

import android.content.Context

/** Consulta dos avisos da nuvem. */
object CloudNoticeCheck {
    /** Lê a conta e guarda o que os avisos usam. */
    suspend fun readAccount(context: Context): CloudAccountInfo {
        val info = Cloud.account(context)
        CloudNoticeStore.saveAccount(context, info)
        // The watch keeps the credential of the last good read.
        if (info.code == "ok") runCatching { armRecoveryWatch(context) }
        return info
    }

    /** Status do serviço e, havendo conta, a conta. true quando a conta foi lida agora. */
    suspend fun run(context: Context): Boolean {
        CloudNoticeStore.saveStatus(context, Cloud.status(context))
        if (!Cloud.mayHaveAccount(context)) return false
        return readAccount(context).code == "ok"
    }
}
