/*
 * Holds the pure rules behind the cloud HTTP bridge: which URLs may be opened, which socket
 * timeout to use, how header lists convert to and from JSON pairs, and how a response body is
 * copied to a sink under size, abort and deadline limits. Header names come out of headersJson in
 * lowercase, which matches the lowercase TRANSPORT_HEADERS set.
 */
package br.com.ralvaza

object CloudHttpRules {
    /** Cabeçalhos de transporte (hop-by-hop e de enquadramento). */
    val TRANSPORT_HEADERS = setOf("content-length", "host", "connection", "transfer-encoding", "keep-alive", "upgrade")

    /** Tamanho de bloco do bombeamento do corpo. */
    const val BLOCK = 64 * 1024

    /** URL permitida: https com host não-vazio; http somente para loopback;
     *  qualquer outro esquema (file, content, intent, javascript) é recusado. */
    fun allowed(protocol: String?, host: String?): Boolean = when (protocol?.lowercase()) {
        "https" -> !host.isNullOrEmpty()
        "http" -> host?.lowercase()?.trim('[', ']') in setOf("localhost", "127.0.0.1", "::1")
        else -> false
    }

    /**
     * Timeout de socket: min(ocioso, total) quando os dois limites são positivos; senão o limite
     * positivo; os dois não positivos = 0 (sem timeout). */
    fun socketTimeout(idleMs: Int, totalMs: Int): Int = when {
        // Example: idle 30000 and total 10000 give 10000; idle 0 and total 10000 also give 10000.
        idleMs > 0 && totalMs > 0 -> minOf(idleMs, totalMs)
        idleMs > 0 -> idleMs
        totalMs > 0 -> totalMs
        else -> 0
    }

    // Cabeçalhos viajam como pares [nome, valor] em JSON. JSON preserva vírgulas e valores
    // repetidos do mesmo cabeçalho. Entradas malformadas são ignoradas.
    fun parseHeaders(json: String): List<Pair<String, String>> {
        // Text that is not a JSON array yields an empty list instead of an exception.
        val array = runCatching { org.json.JSONArray(json) }.getOrNull() ?: return emptyList()
        val out = ArrayList<Pair<String, String>>()
        for (i in 0 until array.length()) {
            val pair = array.optJSONArray(i) ?: continue
            if (pair.length() != 2) continue
            val name = pair.optString(0)
            if (name.isNotEmpty()) out.add(name to pair.optString(1))
        }
        return out
    }

    // Inverso de parseHeaders: cada valor vira um par [nome em minúsculas, valor]. A chave null
    // (linha de status do HttpURLConnection) é ignorada.
    fun headersJson(fields: Map<String?, List<String>>): String {
        val array = org.json.JSONArray()
        for ((name, values) in fields) {
            // Each value of a repeated header becomes its own pair, so two Set-Cookie values give
            // two entries.
            if (name == null) continue
            for (value in values) {
                array.put(org.json.JSONArray().put(name.lowercase()).put(value))
            }
        }
        return array.toString()
    }

    /**
     * Bombeamento do corpo em blocos de 64 KB: a cada bloco lido checa fim do stream, limite
     * acumulado, escrita e prazo, nessa ordem. Retorna o código de erro ou null.
     * [expected] >= 0 = Content-Length: fim de stream antes dele devolve "network" (truncado).
     * O teste no limite usa maior-que (> limite aborta): corpo de exatamente o limite passa.
     */
    @Throws(java.io.IOException::class)
    fun pump(
        input: java.io.InputStream,
        maxBody: Long,
        deadline: Long,
        sink: CloudHttp.BodySink,
        expected: Long = -1,
    ): String? {
        val block = ByteArray(BLOCK)
        var total = 0L
        while (true) {
            val read = input.read(block)
            if (read < 0) break
            total += read
            // A maxBody of zero or less disables the limit. The check comes before write, so with
            // maxBody 100000 the second 64 KB block (total 131072) is never handed to the sink.
            if (maxBody > 0 && total > maxBody) return "response too large"
            if (!sink.write(block, read)) return "aborted"
            // The deadline is in System.nanoTime units and is checked only between blocks, after
            // each write, so it does not cut short a single blocking read.
            if (System.nanoTime() > deadline) return "timeout"
        }
        // Example: expected 200 and a stream that ends after 150 bytes returns network.
        if (expected >= 0 && total < expected) return "network"
        return null
    }
}
