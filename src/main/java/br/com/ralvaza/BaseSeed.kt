package br.com.ralvaza

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import java.security.SecureRandom

/**
 * Semeia o gerador aleatório seguro em segundo plano na abertura, para que a primeira nota
 * segura ou chave não espere pela coleta de entropia.
 */
object BaseSeed {
    suspend fun install() = withContext(Dispatchers.Default) {
        SecureRandom().nextBytes(ByteArray(16))
    }
}
