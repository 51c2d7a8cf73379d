/*
 * Loads the model folder named by the first argument, lists its voices, runs one text envelope and
 * one text-to-speech envelope with the default voice, and prints what came back.
 */
package ai.quamedor.example

import ai.quamedor.Envelope
import ai.quamedor.QuamedorEnvelopeKind
import ai.quamedor.QuamedorModelLoader
import ai.quamedor.QuamedorResult
import ai.quamedor.initSdkCacheDir
import ai.quamedor.use
import java.nio.file.Files
import kotlinx.coroutines.runBlocking

fun main(args: Array<String>) = runBlocking {
    initSdkCacheDir(Files.createTempDirectory("quamedor-cache").toString())
    QuamedorModelLoader.fromDirectory(args[0]).load().use { model ->
        model.voices()?.forEach { println("voice: ${it.id} (${it.name}, ${it.language})") }
        report(model.run(Envelope.text("Hello from the example."), null))
        val voiceId = model.defaultVoiceId()
        if (voiceId != null) {
            report(model.run(Envelope.text("Hello from the example.", voiceId), null))
        }
    }
}

private fun report(result: QuamedorResult) {
    val output = when (val kind = result.envelope.kind) {
        is QuamedorEnvelopeKind.Text -> "text: ${kind.text}"
        is QuamedorEnvelopeKind.Audio -> "audio: ${kind.bytes.size} bytes"
        else -> "output: $kind"
    }
    println("$output (model ${result.modelId}, ${result.latencyMs} ms)")
}
