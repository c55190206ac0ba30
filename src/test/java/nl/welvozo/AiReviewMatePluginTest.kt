/*
 * Checks that applying the plugin by its id registers the aiReviewMate extension with its default
 * values and an AIreview task whose inputs follow that extension.
 */
package nl.welvozo

import nl.welvozo.properties.AiReviewMateExtension
import nl.welvozo.task.DiffReviewTask
import org.gradle.testfixtures.ProjectBuilder
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test

class AiReviewMatePluginTest {

    @Test
    fun `applying the plugin by id adds the settings with their conventions and AIreview linked to them`() {
        val project = ProjectBuilder.builder().build()
        project.pluginManager.apply("nl.welvozo.ai-review-mate")
        val extension = project.extensions.getByName("aiReviewMate") as AiReviewMateExtension

        assertEquals("claude-haiku-4-5-20251001", extension.model.get())
        assertEquals("CLAUDE_API_KEY", extension.apiKeyEnvironmentVariable.get())
        assertEquals("senior developer", extension.reviewStyle.get())
        assertEquals("https://api.anthropic.com/v1/messages", extension.apiUrl.get())
        assertEquals("main", extension.git.rootBranch.get())

        // The task is fetched before the settings change. Its properties reporting the new values
        // shows they read the extension lazily rather than holding values captured when the task
        // was registered.
        val task = project.tasks.getByName("AIreview") as DiffReviewTask
        extension.model.set("other-model")
        extension.apiKeyEnvironmentVariable.set("OTHER_KEY")
        extension.reviewStyle.set("roast")
        // The URL is only compared and never called, so the unreachable port does not matter.
        extension.apiUrl.set("http://127.0.0.1:1/v1/messages")
        assertEquals(
            listOf("other-model", "OTHER_KEY", "roast", "http://127.0.0.1:1/v1/messages"),
            listOf(task.model, task.apiKeyEnvironmentVariable, task.reviewStyle, task.apiUrl).map { it.get() }
        )
    }
}
