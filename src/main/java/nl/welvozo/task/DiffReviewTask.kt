/*
 * Produces an AI code review as a Markdown file. When run, it takes the diff of the working tree
 * against the configured root branch. It builds a request from the model, style, URL and API key
 * inputs and posts it with OkHttp. It then writes the parsed answer, followed by a fixed
 * disclaimer, to the output file. The root branch is read from the extension at run time rather
 * than from a task input.
 */
package nl.welvozo.task

import java.io.File
import java.util.concurrent.TimeUnit
import nl.welvozo.properties.AiReviewMateExtension
import nl.welvozo.task.git.DiffProvider
import nl.welvozo.task.llm.claude.ClaudeConnector
import nl.welvozo.task.prompt.ReviewStyle
import okhttp3.OkHttpClient
import org.gradle.api.DefaultTask
import org.gradle.api.logging.Logging
import org.gradle.api.provider.Property
import org.gradle.api.tasks.Input
import org.gradle.api.tasks.OutputFile
import org.gradle.api.tasks.TaskAction

/**
 * Checks which files are changed and sends them to AI model for review
 */
abstract class DiffReviewTask : DefaultTask() {

    companion object {
        private val LOG = Logging.getLogger(DiffReviewTask::class.java)
    }

    init {
        // The task is never treated as up to date. The diff comes from the working tree, which is
        // not a declared input, so Gradle could otherwise skip the task when only source files
        // change.
        outputs.upToDateWhen { false }
    }

    /**
     * Basic output of this plugin. The file location to write our review to
     */
    @get:OutputFile
    val outputFile: File =
        File(project.layout.buildDirectory.get().asFile, "review/diff-review-tasks.md")

    /**
     * Environment variable where the api-key is found. Default will be CLAUDE_API_KEY.
     */
    @get:Input
    abstract val apiKeyEnvironmentVariable: Property<String>

    /**
     * Name of model to use to perform the review.
     */
    @get:Input
    abstract val model: Property<String>

    @get:Input
    abstract val reviewStyle: Property<String>

    /**
     * Address of the Messages API the review request is posted to.
     */
    @get:Input
    abstract val apiUrl: Property<String>

    @TaskAction
    fun performReview() {
        // The diff is taken before the request is built, so a missing root branch fails before the
        // API key lookup or any network call.
        val code = getDiff()
        val out = doReviewRequest(code)

        LOG.lifecycle("Writing review to file: {}", outputFile.toURI())
        outputFile.writeText(out)
    }

    private fun doReviewRequest(code: String): String {
        val claudeConnector = ClaudeConnector()
        val secretKey = findApiKey()
        val style = ReviewStyle.fromStyleName(reviewStyle.get())
        val request = claudeConnector.buildReviewRequest(code, model.get(), secretKey, style, apiUrl.get())

        LOG.lifecycle("Requesting review")

        // Each of the four timeouts is 120 seconds; callTimeout caps the whole call, including
        // reading the response.
        val client: OkHttpClient = OkHttpClient().newBuilder()
            .connectTimeout(120, TimeUnit.SECONDS)
            .writeTimeout(120, TimeUnit.SECONDS)
            .callTimeout(120, TimeUnit.SECONDS)
            .readTimeout(120, TimeUnit.SECONDS)
            .build()
        val response = client.newCall(request).execute()

        LOG.lifecycle("Processing response")
        // use closes the response on every path, including the throws; the disclaimer is appended
        // only after a successful parse.
        return response.use {
            if (!response.isSuccessful) {
                LOG.error("Response error: ${response.code} ${response.message}")
                throw IllegalStateException("API request failed with status code ${response.code}")
            }
            val responseBody = response.body?.string()
                ?: throw IllegalStateException("Response body is empty")

            claudeConnector.processResponse(responseBody)
        } + DISCLAIMER
    }

    private fun findApiKey(): String {
        // The variable name is configurable. If that variable is unset, orNull gives null and the
        // task fails with an exception naming the variable.
        return project.providers.environmentVariable(apiKeyEnvironmentVariable.get()).orNull
            ?: throw IllegalStateException("API key not found in environment variable: ${apiKeyEnvironmentVariable.get()}")
    }

    private fun getDiff(): String {
        val diffProvider = getDiffProvider()
        return diffProvider.getDiff(project.rootDir)
    }

    private fun getDiffProvider(): DiffProvider {
        val extension =
            project.extensions.getByType(AiReviewMateExtension::class.java)
        return DiffProvider(extension.git.rootBranch.get())
    }
}

/**
 * The leading line breaks in the raw string separate the disclaimer from the review text.
 */
private const val DISCLAIMER: String = """

 DISCLAIMER: Please be aware that LLMs are not perfect, always think before following advice."""
