/*
 * Holds the framework-free decisions around audio transcription: SDK gating, stereo-to-mono
 * conversion, language matching, naming and filling the generated note, and accepting a result.
 * Each function is independent and pure. Callers pass in device data and act on the returned
 * values.
 */
package br.com.ralvaza

/**
 * Regras puras da transcrição de áudio, sem dependência de framework.
 */
object TranscriptRules {

    /** A transcrição exige SDK 33 (Android 13) ou superior. */
    fun supported(sdk: Int): Boolean = sdk >= 33

    /**
     * PCM16 intercalado → mono pela média dos canais. Amostras 16-bit
     * **little-endian** (byte baixo primeiro).
     */
    fun toMono(pcm: ByteArray, length: Int, channels: Int): ByteArray {
        // With one channel the bytes are already mono. copyOf cuts to length, or pads with zeros
        // past the array's end.
        if (channels <= 1) return pcm.copyOf(length)
        val frameSize = channels * 2
        // Integer division drops a trailing partial frame.
        val frames = length / frameSize
        val out = ByteArray(frames * 2)
        for (f in 0 until frames) {
            var sum = 0
            for (c in 0 until channels) {
                val i = f * frameSize + c * 2
                // The high byte keeps its sign, so each term is the signed sample value. Example
                // with two channels: samples 16 and 48 average to 32, which is written as 0x20
                // 0x00.
                sum += (pcm[i].toInt() and 0xFF) or (pcm[i + 1].toInt() shl 8)
            }
            val avg = sum / channels
            out[f * 2] = avg.toByte()
            out[f * 2 + 1] = (avg shr 8).toByte()
        }
        return out
    }

    /** Resultado de casar o idioma pedido com os instalados e os baixáveis. */
    sealed interface Language {
        data class Ready(val tag: String) : Language       // já instalado → transcrever
        data class Download(val tag: String) : Language    // existe no provedor, falta baixar
        data object Unsupported : Language                 // não há o que fazer
    }

    /**
     * Casa o idioma pedido ("pt") com o que o aparelho tem ("pt-BR"): primeiro
     * igual (sem caixa), senão pelo idioma-base antes do '-'.
     */
    fun language(wanted: String, installed: List<String>, downloadable: List<String>): Language {
        fun match(list: List<String>): String? =
            list.firstOrNull { it.equals(wanted, true) }
                ?: list.firstOrNull { it.substringBefore('-').equals(wanted.substringBefore('-'), true) }
        // Installed languages are checked before downloadable ones. Example: wanted "pt" with
        // installed en-US and pt-BR has no exact match, then matches pt-BR by base language and
        // gives Ready(pt-BR).
        match(installed)?.let { return Language.Ready(it) }
        match(downloadable)?.let { return Language.Download(it) }
        return Language.Unsupported
    }

    /**
     * Nota vinculada ao `audioRel`, sem colidir: "x.md",
     * "x (2).md"… Olha os irmãos pra pegar o maior sufixo e somar um.
     */
    fun notePath(audioRel: String, siblings: Collection<String>): String {
        val dir = audioRel.substringBeforeLast('/', "")
        val base = audioRel.substringAfterLast('/').substringBeforeLast('.')
        val take = Regex(Regex.escape(base) + " \\((\\d+)\\)\\.md", RegexOption.IGNORE_CASE)
        // A bare base.md counts as suffix 1, so the next name gets (2). Example: siblings a.md and
        // a (3).md for rec/a.m4a give rec/a (4).md, and no match gives rec/a.md.
        var last = if (siblings.any { it.equals("$base.md", true) }) 1 else 0
        // Only whole names match, so siblings must be given without their directory.
        siblings.forEach { n -> take.matchEntire(n)?.groupValues?.get(1)?.toIntOrNull()?.let { last = maxOf(last, it) } }
        val name = if (last == 0) "$base.md" else "$base (${last + 1}).md"
        return if (dir.isNotEmpty()) "$dir/$name" else name
    }

    /**
     * Corpo da nota gerada da transcrição: o áudio vai como link pelo
     * **nome relativo**, seguido do texto transcrito.
     */
    fun noteBody(audioName: String, transcript: String): String =
        "# " + audioName.substringBeforeLast('.') + "\n\n" +
        "[" + audioName + "](" + audioName + ")\n\n" +
        "## Transcrição\n\n" + transcript + "\n"

    /**
     * Pedaços do motor → texto corrido: apara cada um, descarta os vazios e
     * junta com espaço.
     */
    fun joinSegments(segments: List<String>): String =
        segments.map { it.trim() }.filter { it.isNotEmpty() }.joinToString(" ")

    /**
     * Regra única de confiança: a transcrição só é aceita se o áudio foi LIDO
     * INTEIRO e o texto não está em branco.
     */
    fun accepted(audioFullyRead: Boolean, text: String): Boolean =
        audioFullyRead && text.isNotBlank()
}
