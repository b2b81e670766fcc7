package br.com.ralvaza

import java.io.File

// Decisões sobre as pastas da nuvem e os espaços locais que as seguem.
object CloudFolderRules {
    // Pastas vivas da nuvem, cada uma com o espaço local ligado a ela
    // (id comparado sem distinguir maiúsculas).
    fun rows(cloud: List<CloudSpace>, locals: List<LocalFolder>): List<CloudFolderRow> =
        cloud.filter { it.deletedAt == 0L }
            .map { c -> CloudFolderRow(c, locals.firstOrNull { it.cloudSpaceId.equals(c.id, true) }?.space) }

    // Espaços locais ainda sem pasta na nuvem, os vazios primeiro.
    fun adoptable(locals: List<LocalFolder>): List<Space> =
        locals.filter { it.cloudSpaceId.isEmpty() }.sortedBy { !it.empty }.map { it.space }

    // Destino da escolha: espaço novo quando não há escolha ou ela não
    // corresponde a nenhum local; recusa se o local já está ligado.
    fun target(choice: String?, locals: List<LocalFolder>): FollowTarget =
        choice?.let { registered ->
            locals.firstOrNull { it.space.id == registered }?.let { local ->
                when {
                    // Já ligado a uma pasta da nuvem: não se liga outra.
                    local.cloudSpaceId.isNotEmpty() -> FollowTarget.Refused(FollowTarget.Reason.AlreadyLinked)
                    else -> FollowTarget.Existing(local.space.id, !local.empty)
                }
            }
        } ?: FollowTarget.NewSpace

    // Só um espaço sem pasta remota pode ser posto na nuvem.
    fun canCreate(current: LocalFolder?): Boolean =
        current != null && current.cloudSpaceId.isEmpty()

    // Vazio: sem entradas, ou não listável.
    fun isEmptyDir(dir: File): Boolean = dir.list().isNullOrEmpty()
}
