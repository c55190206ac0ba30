/*
 * Checks buildPrompt for every ReviewStyle against the style's template resource on the test
 * classpath.
 */
package nl.welvozo.task.llm.claude

import nl.welvozo.task.prompt.ReviewStyle
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test

class ClaudePromptFactoryTest {

    @Test
    fun `each style's prompt is one user message of its template, heading and diff, without stray indentation`() {
        val diff = "diff --git a/x b/x\n+new line\n"
        // TEACHER and SECURITY_RESEARCHER share one heading, while the other two styles each have
        // their own.
        val headings = mapOf(
            ReviewStyle.SENIOR_DEVELOPER to "Here is the diff to review:",
            ReviewStyle.TEACHER to "## GIT DIFF TO REVIEW:",
            ReviewStyle.SECURITY_RESEARCHER to "## GIT DIFF TO REVIEW:",
            ReviewStyle.ROAST to "Now review the following diff:",
        )
        for (style in ReviewStyle.entries) {
            // The file name is the enum name in lower case, for example SENIOR_DEVELOPER gives
            // senior_developer.md.
            val template = javaClass.getResource("/prompts/claude/${style.name.lowercase()}.md")!!.readText()
            assertEquals(
                listOf(mapOf("role" to "user", "content" to "${template.trimEnd()}\n\n${headings[style]}\n\n$diff")),
                ClaudePromptFactory().buildPrompt(style, diff)
            )
        }
    }
}
