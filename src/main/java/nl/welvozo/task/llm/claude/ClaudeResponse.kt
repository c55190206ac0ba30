/*
 * Mirrors the JSON reply body so that Gson can map it field by field, with SerializedName linking
 * each snake_case key to its camelCase property. Each nested class stands for one nested JSON
 * object, and lists become Kotlin Lists. processResponse reads only content and the two usage
 * token counts.
 */
package nl.welvozo.task.llm.claude

import com.google.gson.annotations.SerializedName

/**
 * Gson does not call this constructor, so Kotlin's null checks never run. A missing key leaves an
 * object property null, and Int fields keep their JVM default.
 */
class ClaudeResponse(
    val id: String,
    val container: Container,
    val model: String,
    val role: String,
    val type: String,
    val content: List<ContentBlock>,
    @SerializedName("stop_reason")
    val stopReason: String,
    @SerializedName("stop_sequence")
    val stopSequence: String?,
    @SerializedName("stop_details")
    val stopDetails: StopDetails,
    val usage: Usage,
) {
    class Container(
        val id: String,
        @SerializedName("expires_at")
        val expiresAt: String,
    )

    /**
     * text is the only nullable field among the blocks, and processResponse skips blocks where it
     * is null.
     */
    class ContentBlock(
        val type: String,
        val text: String?,
        val citations: List<Citation>,
    )

    class Citation(
        @SerializedName("cited_text")
        val citedText: String,
        @SerializedName("document_index")
        val documentIndex: Int,
        @SerializedName("document_title")
        val documentTitle: String,
        @SerializedName("end_char_index")
        val endCharIndex: Int,
        @SerializedName("file_id")
        val fileId: String,
        @SerializedName("start_char_index")
        val startCharIndex: Int,
        val type: String
    )

    class StopDetails(
        val category: String,
        val explanation: String,
        val type: String
    )

    /**
     * A JSON number outside Int range, or one with a fraction, makes Gson fail the whole parse
     * rather than truncate it.
     */
    class Usage(
        @SerializedName("input_tokens")
        val inputTokens: Int,
        @SerializedName("output_tokens")
        val outputTokens: Int,
        @SerializedName("cache_creation_input_tokens")
        val cacheCreationInputTokens: Int,
        @SerializedName("cache_read_input_tokens")
        val cacheReadInputTokens: Int,
        @SerializedName("inference_geo")
        val inferenceGeo: String,
        @SerializedName("cache_creation")
        val cacheCreation: CacheCreation,
        @SerializedName("server_tool_use")
        val serverToolUse: ServerToolUse,
        @SerializedName("service_tier")
        val serviceTier: String,
    )

    /**
     * Splits cache_creation by the two keys shown. The properties start with a letter because a
     * Kotlin identifier cannot begin with a digit as the JSON keys do.
     */
    class CacheCreation(
        @SerializedName("ephemeral_1h_input_tokens")
        val ephemeral1hInputTokens: Int,
        @SerializedName("ephemeral_5m_input_tokens")
        val ephemeral5mInputTokens: Int,
    )

    /**
     * An absent key leaves these counts at 0, because Gson leaves unset primitives at their
     * default.
     */
    class ServerToolUse(
        @SerializedName("web_fetch_requests")
        val webFetchRequests: Int,
        @SerializedName("web_search_requests")
        val webSearchRequests: Int
    )
}
