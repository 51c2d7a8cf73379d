/*
 * Builds QuamedorEnvelope values for each input kind and attaches string metadata entries, such as
 * sample rate, channels, voice, speed or a user role tag. Image formats are normalized before the
 * envelope is built. Multi-part messages check that every extra part is an image. Invalid input
 * fails with QuamedorError.ConfigError.
 */
package ai.quamedor

/** Factory methods for [QuamedorEnvelope]. */
object Envelope {
    /** Creates an audio envelope. */
    @JvmStatic
    fun audio(bytes: ByteArray, sampleRate: UInt = 16000u, channels: UInt = 1u): QuamedorEnvelope =
        QuamedorEnvelope(
            QuamedorEnvelopeKind.Audio(bytes),
            listOf(
                QuamedorMetadataEntry("sample_rate", sampleRate.toString()),
                QuamedorMetadataEntry("channels", channels.toString())
            )
        )

    /** Creates a text envelope. */
    @JvmStatic
    fun text(text: String): QuamedorEnvelope =
        QuamedorEnvelope(QuamedorEnvelopeKind.Text(text), emptyList())

    /** Creates a text envelope with voice configuration. */
    @JvmOverloads @JvmStatic
    fun text(text: String, voiceId: String, speed: Double = 1.0): QuamedorEnvelope =
        QuamedorEnvelope(
            QuamedorEnvelopeKind.Text(text),
            mutableListOf<QuamedorMetadataEntry>().apply {
                add(QuamedorMetadataEntry("voice_id", voiceId))
                // Metadata values are stored as strings, so speed 1.0 becomes "1.0"; anything that
                // reads them must parse them back.
                add(QuamedorMetadataEntry("speed", speed.toString()))
            }
        )

    /** Creates an embedding envelope (pre-computed embedding vector). */
    @JvmStatic
    fun embedding(data: FloatArray): QuamedorEnvelope =
        QuamedorEnvelope(QuamedorEnvelopeKind.Embedding(data), emptyList())

    /**
     * Creates an image envelope for vision-language models.
     *
     * @param bytes Encoded image data.
     * @param format One of `"png"`, `"jpeg"`, `"jpg"`, or `"webp"` (case-insensitive).
     * @throws QuamedorError if [format] is not supported.
     */
    @JvmStatic
    fun image(bytes: ByteArray, format: String): QuamedorEnvelope =
        QuamedorEnvelope(
            QuamedorEnvelopeKind.Image(bytes, normalizeImageFormat(format)),
            emptyList()
        )

    /**
     * Builds a multi-part user message: text followed by zero or more image envelopes.
     *
     * Throws if any non-image envelopes are passed (audio/text/embedding/multiPart).
     */
    @JvmOverloads @JvmStatic
    fun userMessage(text: String, images: List<QuamedorEnvelope> = emptyList()): QuamedorEnvelope {
        // Checks the whole list before building anything: one audio, text or embedding envelope
        // rejects the call. An empty list passes, because all() is true when there are no
        // elements.
        if (!images.all { it.kind is QuamedorEnvelopeKind.Image }) {
            throw QuamedorError.ConfigError(
                "Envelope.userMessage accepts only image envelopes"
            )
        }
        // The text part always comes first, followed by the images in the order given, so two
        // images give a three-part list.
        val parts = buildList<QuamedorEnvelope> {
            add(QuamedorEnvelope(QuamedorEnvelopeKind.Text(text), emptyList()))
            addAll(images)
        }
        // The role tag is only on the outer multi-part envelope; the inner parts carry no
        // metadata.
        return QuamedorEnvelope(
            QuamedorEnvelopeKind.MultiPart(parts),
            listOf(QuamedorMetadataEntry("quamedor.role", "user"))
        )
    }

    private fun normalizeImageFormat(format: String): String {
        // Trimming and lowercasing first means " JPG " is accepted and mapped to "jpeg" below.
        val normalized = format.trim().lowercase()
        // Only the canonical lowercase name is returned, but the error message quotes the caller's
        // original, untrimmed string.
        return when (normalized) {
            "png", "jpeg", "webp" -> normalized
            "jpg" -> "jpeg"
            else -> throw QuamedorError.ConfigError(
                "Unsupported image format '$format'. Supported formats: png, jpeg, jpg, webp"
            )
        }
    }
}
