/*
 * Wires the plugin into a Gradle project. It creates the aiReviewMate extension, gives its
 * settings default values, and registers an AIreview task whose inputs are linked to those
 * settings.
 */
package nl.welvozo

import nl.welvozo.properties.AiReviewMateExtension
import nl.welvozo.task.DiffReviewTask
import nl.welvozo.task.prompt.ReviewStyle
import org.gradle.api.Plugin
import org.gradle.api.Project

/**
 * Registers the aiReviewMate extension and the AIreview task.
 */
class AiReviewMatePlugin : Plugin<Project> {

    override fun apply(project: Project) {
        val extension = project.extensions.create(
            AiReviewMateExtension.NAME,
            AiReviewMateExtension::class.java
        )
        // Conventions apply only when the build script sets no value of its own.
        extension.model.convention("claude-haiku-4-5-20251001")
        extension.apiKeyEnvironmentVariable.convention("CLAUDE_API_KEY")
        extension.reviewStyle.convention(ReviewStyle.SENIOR_DEVELOPER.styleName)
        extension.apiUrl.convention("https://api.anthropic.com/v1/messages")

        project.tasks.register(
            "AIreview",
            DiffReviewTask::class.java
        ) { task ->
            task.apiKeyEnvironmentVariable.set(extension.apiKeyEnvironmentVariable)
            task.model.set(extension.model)
            task.reviewStyle.set(extension.reviewStyle)
            task.apiUrl.set(extension.apiUrl)
        }
    }
}
