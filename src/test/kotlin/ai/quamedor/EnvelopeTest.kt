/*
 * Checks that Envelope.image turns the format "JPG" into "jpeg", and that a gif image, or a user
 * message whose attachment is text, throws QuamedorError.ConfigError.
 */
package ai.quamedor

import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith

class EnvelopeTest {
    @Test
    fun `image formats are normalised and unsupported input is a ConfigError`() {
        assertEquals("jpeg", (Envelope.image(ByteArray(1), "JPG").kind as QuamedorEnvelopeKind.Image).format)
        assertFailsWith<QuamedorError.ConfigError> { Envelope.image(ByteArray(1), "gif") }
        assertFailsWith<QuamedorError.ConfigError> { Envelope.userMessage("hi", listOf(Envelope.text("no image"))) }
    }
}
