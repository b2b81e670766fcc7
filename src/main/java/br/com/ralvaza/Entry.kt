package br.com.ralvaza

/** Uma entrada da listagem: nome, se é pasta, título, trecho do corpo,
    datas, se está na nuvem e tamanho. */
data class Entry(
    val name: String,
    val isDir: Boolean,
    val title: String = "",
    val preview: String = "",
    val mtime: Long = 0,
    val created: Long = 0,
    val cloud: Boolean = false,
    val size: Long = 0,
)
