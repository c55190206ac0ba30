/*
 * Builds the HTTP POST request for a code review and turns the JSON reply back into plain text.
 * buildReviewRequest gets the messages list from a PromptFactory and wraps it with the model and a
 * fixed token cap in a map. Gson serializes that map as the JSON body, and the method returns the
 * request unsent, with auth and version headers. processResponse parses the reply into
 * ClaudeResponse, logs token counts and joins the text blocks. The two methods share only the Gson
 * instance and keep no per-call state.
 */
package nl.welvozo.task.llm.claude

import com.google.gson.Gson
import nl.welvozo.task.prompt.PromptFactory
import nl.welvozo.task.prompt.ReviewStyle
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.gradle.api.logging.Logger
import org.gradle.api.logging.Logging

class ClaudeConnector() {
    companion object {
        private val LOG: Logger = Logging.getLogger(ClaudeConnector::class.java)
    }

    val gson = Gson()
    /**
     * Sent as max_tokens on every request, so it caps the length of the reply, not of the prompt.
     */
    private val maxTokens = 4096
    private val promptFactory: PromptFactory = ClaudePromptFactory()


    fun buildReviewRequest(
        code: String,
        model: String,
        secretKey: String,
        reviewStyle: ReviewStyle,
        apiUrl: String,
    ): Request {
        val prompt = promptFactory.buildPrompt(reviewStyle, code)

        val payload = mapOf(
            "model" to model,
            "max_tokens" to maxTokens,
            "messages" to prompt
        )

        LOG.lifecycle("Prompt build")
        // At debug level the whole diff appears in the log, because it sits inside messages.
        LOG.debug("Request payload: {}", payload)

        return Request.Builder()
            .url(apiUrl)
            .post(gson.toJson(payload).toRequestBody("application/json".toMediaType()))
            .header("x-api-key", secretKey)
            .header("anthropic-version", "2023-06-01")
            .header("content-type", "application/json")
            .build()
    }

    fun processResponse(responseBody: String): String {
        LOG.debug("Response body: {}", responseBody)
        // Gson fills fields by reflection, so a key absent from the reply leaves its property null
        // despite the non-null Kotlin type.
        val claudeResponse = gson.fromJson(responseBody, ClaudeResponse::class.java)
        val inputTokens = claudeResponse.usage.inputTokens
        val outputTokens = claudeResponse.usage.outputTokens
        LOG.lifecycle("Token Usage — input: $inputTokens, output: $outputTokens")
        // Blocks whose text is null are dropped and the rest are joined with newlines: blocks "A",
        // null, "B" give "A\nB", and an empty content list gives "".
        return claudeResponse.content.mapNotNull { it.text }.joinToString("\n")
    }
}
