/*
 * Tests QuamedorModelLoader on model folders written into a JUnit temporary directory: loading
 * from each source, ModelNotFound for absent models, the willSpeculate flag, voices read from
 * voices.txt, and destruction by use. Registry and Hugging Face models are placed as folders
 * inside the directory passed to initSdkCacheDir, which each test sets before it loads.
 */
package ai.quamedor

import java.io.File
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import kotlin.test.assertFalse
import kotlin.test.assertNull
import kotlin.test.assertTrue
import kotlinx.coroutines.test.runTest
import org.junit.jupiter.api.io.TempDir

/** Writes a model folder, with a voices.txt when [voices] are given. */
internal fun modelFolder(dir: File, vararg voices: String): File =
    dir.apply { mkdirs() }.also { if (voices.isNotEmpty()) File(it, "voices.txt").writeText(voices.joinToString("\n")) }

class ModelLoaderTest {
    @TempDir
    lateinit var tmp: File

    @Test
    fun `loads from every source and reports the model's id`() = runTest {
        val cache = File(tmp, "cache")
        modelFolder(File(cache, "tiny-tts"))
        // A Hugging Face id with a slash is placed as nested folders, owner then tiny-llm, under
        // the cache.
        modelFolder(File(cache, "owner/tiny-llm"))
        initSdkCacheDir(cache.path)
        // The id expected for a bundle is its file name without the .xyb extension.
        val bundle = File(tmp, "voices-model.xyb").apply { writeText("a|A|||\n") }
        val loaders = mapOf(
            QuamedorModelLoader.fromRegistry("tiny-tts") to "tiny-tts",
            QuamedorModelLoader.fromRegistrySpeculative("tiny-tts") to "tiny-tts",
            QuamedorModelLoader.fromHuggingFace("owner/tiny-llm") to "owner/tiny-llm",
            QuamedorModelLoader.fromBundle(bundle.path) to "voices-model",
            QuamedorModelLoader.fromDirectory(modelFolder(File(tmp, "local")).path) to "local",
        )
        for ((loader, id) in loaders) {
            // Each source is loaded twice, through the suspending load and through loadBlocking,
            // and every model is closed by use after one run.
            for (model in listOf(loader.load(), loader.loadBlocking())) {
                model.use { assertEquals(id, it.run(Envelope.text("hi"), null).modelId) }
            }
        }
    }

    @Test
    fun `a missing model is ModelNotFound for every source`() = runTest {
        // The cache directory is set but holds no model folders, so no registry or Hugging Face id
        // can be found.
        initSdkCacheDir(File(tmp, "cache").path)
        val missing = File(tmp, "missing").path
        for (loader in listOf(
            QuamedorModelLoader.fromRegistry("absent"),
            QuamedorModelLoader.fromRegistrySpeculative("absent"),
            QuamedorModelLoader.fromHuggingface("owner/absent"),
            QuamedorModelLoader.fromBundle(missing),
            QuamedorModelLoader.fromDirectory(missing),
            // A folder is no bundle.
            QuamedorModelLoader.fromBundle(modelFolder(File(tmp, "folder")).path),
        )) {
            assertFailsWith<QuamedorException.ModelNotFound> { loader.load() }
        }
    }

    @Test
    fun `willSpeculate is true only for a cached speculative id`() {
        val cache = File(tmp, "cache")
        modelFolder(File(cache, "cached"))
        initSdkCacheDir(cache.path)
        // Only a speculative loader whose id already has a folder in the cache reports true; the
        // plain registry loader reports false even then.
        assertTrue(QuamedorModelLoader.fromRegistrySpeculative("cached").willSpeculate)
        assertFalse(QuamedorModelLoader.fromRegistrySpeculative("not-cached").willSpeculate)
        assertFalse(QuamedorModelLoader.fromRegistry("cached").willSpeculate)
    }

    @Test
    fun `voices come from the model, and a model without voices has none`() {
        // Each voices.txt line is id, name, gender, language and style split by |; empty fields
        // come back as null, as ben shows.
        val model = QuamedorModelLoader.fromDirectory(
            modelFolder(File(tmp, "tts"), "anna|Anna|female|en-US|warm", "ben|Ben|||").path
        ).loadBlocking()
        model.use {
            assertTrue(it.hasVoices())
            // The default voice is the id on the first line.
            assertEquals("anna", it.defaultVoiceId())
            assertEquals(
                listOf(QuamedorVoiceInfo("anna", "Anna", "female", "en-US", "warm"), QuamedorVoiceInfo("ben", "Ben", null, null, null)),
                it.voices()
            )
            assertEquals("Ben", it.voice("ben")?.name)
            assertNull(it.voice("carl"))
        }
        QuamedorModelLoader.fromDirectory(modelFolder(File(tmp, "llm")).path).loadBlocking().use {
            assertFalse(it.hasVoices())
            // Without voices.txt, voices is null rather than an empty list.
            assertNull(it.voices())
            assertNull(it.defaultVoiceId())
        }
    }

    @Test
    fun `use destroys the model, and a later call fails`() {
        val model = QuamedorModelLoader.fromDirectory(modelFolder(File(tmp, "m")).path).loadBlocking()
        model.use { it.hasVoices() }
        assertFailsWith<IllegalStateException> { model.hasVoices() }
    }
}
