/*
 * Runs the AIreview task end to end through runAiReview, with a local MockWebServer whose URL each
 * build script sets as apiUrl. Each test writes a repo with changes and a build.gradle, queues
 * replies on the server, and then checks the request that was sent or the exception that was
 * thrown.
 */
package nl.welvozo.task

import com.google.gson.JsonParser
import java.io.File
import nl.welvozo.repoWithChanges
import nl.welvozo.runAiReview
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.assertThrows
import org.junit.jupiter.api.io.TempDir

/**
 * CLAUDE_API_KEY is set to test-key for the test JVM in pom.xml.
 */
class DiffReviewTaskTest {

    private val server = MockWebServer()

    @AfterEach
    fun stopServer() = server.shutdown()

    /**
     * Each call overwrites build.gradle, so one repo can be run again under another configuration.
     * The settings text is placed as-is inside the aiReviewMate block.
     */
    private fun writeBuildScript(dir: File, settings: String) = File(dir, "build.gradle").writeText(
        "apply plugin: 'nl.welvozo.ai-review-mate'\n" +
            "aiReviewMate {\n    apiUrl = '${server.url("/v1/messages")}'\n    $settings\n}\n"
    )

    @Test
    fun `AIreview sends the styled prompt of the diff and writes the reply's text with the disclaimer`(
        @TempDir dir: File,
        @TempDir gradleUserHome: File
    ) {
        // The repo is made on trunk, so git.rootBranch must name trunk for the diff to be found.
        writeBuildScript(repoWithChanges(dir, "trunk"), "model = 'test-model'; reviewStyle = 'Teacher'; git.rootBranch = 'trunk'")
        // A tool_use block sits between two text blocks. The expected file shows that only the
        // text blocks are kept, joined by a newline.
        server.enqueue(MockResponse().setBody(
            """{"content": [{"type": "text", "text": "First"}, {"type": "tool_use"}, {"type": "text", "text": "Second"}],
               "usage": {"input_tokens": 10, "output_tokens": 2}}"""
        ))

        runAiReview(dir, gradleUserHome)

        val request = server.takeRequest()
        assertEquals("test-key", request.getHeader("x-api-key"))
        assertEquals("2023-06-01", request.getHeader("anthropic-version"))
        val body = JsonParser.parseString(request.body.readUtf8()).asJsonObject
        assertEquals("test-model", body["model"].asString)
        val prompt = body["messages"].asJsonArray.single().asJsonObject["content"].asString
        // The template is trimmed because the prompt continues after it with the heading and the
        // diff.
        val template = javaClass.getResource("/prompts/claude/teacher.md")!!.readText().trimEnd()
        assertTrue(prompt.startsWith(template), prompt)
        assertTrue(prompt.contains("+fun b() = 3\n") && prompt.contains("+fun c() = 4\n"), prompt)
        // The disclaimer follows the joined reply text after a blank line.
        assertEquals(
            "First\nSecond\n\n DISCLAIMER: Please be aware that LLMs are not perfect, always think before following advice.",
            File(dir, "build/review/diff-review-tasks.md").readText()
        )
    }

    @Test
    fun `AIreview fails on an unset key variable before any request, on an error reply, and on an unknown style`(
        @TempDir dir: File,
        @TempDir gradleUserHome: File
    ) {
        repoWithChanges(dir)

        // This case comes first and checks that requestCount is zero, so a missing key fails
        // before anything reaches the server.
        writeBuildScript(dir, "apiKeyEnvironmentVariable = 'AI_REVIEW_MATE_UNSET_KEY'")
        val missingKey = assertThrows<IllegalStateException> { runAiReview(dir, gradleUserHome) }
        assertTrue(missingKey.message!!.contains("AI_REVIEW_MATE_UNSET_KEY"), missingKey.message)
        assertEquals(0, server.requestCount)

        // With no settings, the default key variable is used, so this run gets as far as the
        // request and receives the queued 500.
        writeBuildScript(dir, "")
        server.enqueue(MockResponse().setResponseCode(500))
        val errorReply = assertThrows<IllegalStateException> { runAiReview(dir, gradleUserHome) }
        assertTrue(errorReply.message!!.contains("500"), errorReply.message)

        // An unknown style name fails with IllegalArgumentException, unlike the
        // IllegalStateException of the other two cases.
        writeBuildScript(dir, "reviewStyle = 'poet'")
        assertThrows<IllegalArgumentException> { runAiReview(dir, gradleUserHome) }
    }
}
