package br.com.ralvaza

/** Lixeira remota. */
data class CloudTrash(val code: String, val files: List<CloudTrashFile>)
