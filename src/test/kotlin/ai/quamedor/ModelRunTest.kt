/*
 * Runs each kind of envelope through a model loaded from a temporary folder with the single voice
 * anna, and checks the output type, content and metadata of each result. Plain text comes back as
 * text, text with a voice id as audio, and audio, embedding, image and user-message input as
 * answers built from their content.
 */
package ai.quamedor

import java.io.File
import kotlin.math.sqrt
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import kotlin.test.assertTrue
import kotlinx.coroutines.test.runTest
import org.junit.jupiter.api.io.TempDir

class ModelRunTest {
    @TempDir
    lateinit var tmp: File

    private fun model() = QuamedorModelLoader.fromDirectory(modelFolder(File(tmp, "m"), "anna|Anna|||").path).loadBlocking()

    private fun QuamedorResult.text() = (envelope.kind as QuamedorEnvelopeKind.Text).text

    @Test
    fun `text comes back whole, or cut to maxTokens words`() = runTest {
        model().use { model ->
            val greedy = model.run(Envelope.text("one two  three four"), GenerationConfigs.greedy())
            assertEquals(QuamedorOutputType.TEXT, greedy.outputType)
            // The text is returned unchanged, double space included, and the only stage latency
            // equals the total latencyMs.
            assertEquals("one two  three four", greedy.text())
            assertEquals(QuamedorExecutionTarget.LOCAL, greedy.executionTarget)
            assertEquals(listOf(greedy.latencyMs), greedy.metrics.stageLatencies.map { it.latencyMs })
            val cut = GenerationConfigs.creative().copy(maxTokens = 2u, stopSequences = listOf("."), grammar = "g")
            // maxTokens 2 keeps the first two words, "one two"; the stop sequence and grammar do
            // not change this output.
            assertEquals("one two", model.run(Envelope.text("one two  three four"), cut).text())
        }
    }

    @Test
    fun `text to speech gives audio, shorter at a higher speed, and rejects an unknown voice`() = runTest {
        model().use { model ->
            val normal = model.run(Envelope.text("Hello there", "anna"), null)
            val fast = model.run(Envelope.text("Hello there", "anna", 2.0), null)
            assertEquals(QuamedorOutputType.AUDIO, normal.outputType)
            val normalBytes = (normal.envelope.kind as QuamedorEnvelopeKind.Audio).bytes.size
            val fastBytes = (fast.envelope.kind as QuamedorEnvelopeKind.Audio).bytes.size
            // The envelope with speed 2.0 must yield some audio, but fewer bytes than the default
            // speed.
            assertTrue(fastBytes in 1 until normalBytes)
            assertTrue(QuamedorMetadataEntry("sample_rate", "16000") in normal.envelope.metadata)
            assertFailsWith<QuamedorException.InferenceException> { model.run(Envelope.text("Hi", "nobody"), null) }
        }
    }

    @Test
    fun `audio, embedding, image and user message are answered from their content`() = runTest {
        model().use { model ->
            assertEquals("audio: 0.500 s", model.run(Envelope.audio(ByteArray(32000), 16000u, 2u), null).text())
            val embedding = model.run(Envelope.embedding(floatArrayOf(3f, 4f)), null)
            assertEquals(QuamedorOutputType.EMBEDDING, embedding.outputType)
            val values = (embedding.envelope.kind as QuamedorEnvelopeKind.Embedding).values
            // The embedding is scaled to unit length: [3, 4] has length 5, so it becomes [0.6,
            // 0.8], whose squares sum to 1.
            assertEquals(listOf(0.6f, 0.8f), values.toList())
            assertEquals(1.0, sqrt(values.sumOf { it.toDouble() * it }), 1e-6)
            assertEquals("image: jpeg, 3 bytes", model.run(Envelope.image(ByteArray(3), "jpg"), null).text())
            val message = Envelope.userMessage("What is this?", listOf(Envelope.image(ByteArray(5), "png"), Envelope.image(ByteArray(7), "webp")))
            // The answer is the message text, then one line per image in the order given.
            assertEquals("What is this?\nimage: png, 5 bytes\nimage: webp, 7 bytes", model.run(message, null).text())
        }
    }
}
