/*
 * The cloud account's local store, handed to the engine by Cloud.ensure: named blobs (device
 * credentials, wrapped keys) sealed with AES-GCM under the key that [key] gives, one file each
 * in [dir]. The engine reads, writes and clears it; a blob that no longer opens reads as null.
 */
package br.com.ralvaza

import java.io.File
import java.security.SecureRandom
import javax.crypto.Cipher
import javax.crypto.SecretKey
import javax.crypto.spec.GCMParameterSpec

class CloudVault(private val folder: File, private val key: () -> SecretKey) {

    fun read(name: String): ByteArray? {
        val f = File(folder, name)
        if (!f.isFile) return null
        val all = f.readBytes()
        if (all.size < IV) return null
        return runCatching {
            val c = Cipher.getInstance("AES/GCM/NoPadding")
            c.init(Cipher.DECRYPT_MODE, key(), GCMParameterSpec(128, all, 0, IV))
            c.doFinal(all, IV, all.size - IV)
        }.getOrNull()
    }

    fun write(name: String, data: ByteArray): Boolean = runCatching {
        folder.mkdirs()
        val c = Cipher.getInstance("AES/GCM/NoPadding")
        val iv = ByteArray(IV).also { SecureRandom().nextBytes(it) }
        c.init(Cipher.ENCRYPT_MODE, key(), GCMParameterSpec(128, iv))
        val tmp = File(folder, "$name.tmp")
        tmp.writeBytes(iv + c.doFinal(data))
        tmp.renameTo(File(folder, name))
    }.getOrDefault(false)

    fun delete(name: String): Boolean = File(folder, name).let { !it.exists() || it.delete() }

    /** Signing out: everything goes, the folder too, so Cloud.mayHaveAccount reads false. */
    fun clear(): Boolean = !folder.exists() || folder.deleteRecursively()

    companion object {
        private const val IV = 12
    }
}
