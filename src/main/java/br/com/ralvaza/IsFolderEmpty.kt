/*
 * Checks a directory for emptiness by delegating to CloudFolderRules.isEmptyDir.
 */
package br.com.ralvaza

import java.io.File

private fun isFolderEmpty(dir: File): Boolean = CloudFolderRules.isEmptyDir(dir)
