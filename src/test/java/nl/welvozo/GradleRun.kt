package nl.welvozo

import java.io.File
import java.nio.file.Files
import kotlin.system.exitProcess
import nl.welvozo.task.DiffReviewTask
import org.gradle.api.Project
import org.gradle.testfixtures.ProjectBuilder

/**
 * Does Gradle's part of `gradle AIreview` and no more: evaluates the build.gradle of the given
 * project directory and runs the actions of its AIreview task.
 */
fun main(args: Array<String>) {
    val review = runCatching { runAiReview(File(args[0]), Files.createTempDirectory("gradle-user-home").toFile()) }
    review.exceptionOrNull()?.printStackTrace()
    // ProjectBuilder leaves Gradle's worker threads running, so the run ends the JVM itself.
    exitProcess(if (review.isSuccess) 0 else 1)
}

/**
 * The Gradle user home must lie outside the reviewed work tree, or it lands in the diff.
 */
fun runAiReview(projectDir: File, gradleUserHome: File): Project {
    val project = ProjectBuilder.builder()
        .withProjectDir(projectDir.canonicalFile)
        .withGradleUserHomeDir(gradleUserHome)
        .build()
    project.apply(mapOf("from" to project.file("build.gradle")))
    val task = project.tasks.getByName("AIreview") as DiffReviewTask
    // Gradle creates the folder of an @OutputFile before the task runs.
    task.outputFile.parentFile.mkdirs()
    task.actions.forEach { it.execute(task) }
    return project
}
