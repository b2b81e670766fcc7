package br.com.ralvaza

/** Read-only summary of what a sync would do: a result [code], the number
 *  of files and bytes, the skipped files, and whether there are many files. */
data class CloudPreview(
    val code: String,
    val files: Int = 0,
    val bytes: Long = 0,
    val skippedFiles: Int = 0,
    val manyFiles: Boolean = false,
)
