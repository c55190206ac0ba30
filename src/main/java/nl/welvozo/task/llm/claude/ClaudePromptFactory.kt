package nl.welvozo.task.llm.claude

import nl.welvozo.task.prompt.PromptFactory
import nl.welvozo.task.prompt.ReviewStyle

/**
 * The actual prompt content lives in Markdown resources under
 * `/prompts/claude/`, one per style.
 *
 * This class is a thin loader: it reads the markdown from the classpath, splices in the
 * git diff, and wraps the result in the shape expected by the API.
 * It does not contain any domain logic.
 */
class ClaudePromptFactory : PromptFactory {
    /**
     * Single public entry point. It:
     *   1. maps a `ReviewStyle` to the `.md` resource file name,
     *   2. loads that document as template text,
     *   3. splices the diff in after the template,
     *   4. wraps the result in the shape the API expects:
     *      `[ { "role": "user", "content": "<rendered prompt>" } ]`.
     */
    override fun buildPrompt(style: ReviewStyle, code: String): List<Map<String, String>> = when (style) {
        // Used as an expression without else, so the when must stay exhaustive. A new ReviewStyle
        // will not compile until it is mapped here.
        ReviewStyle.SENIOR_DEVELOPER -> seniorDeveloperReview(code)


        ReviewStyle.TEACHER -> teacherCodeReview(code)


        ReviewStyle.SECURITY_RESEARCHER -> securityReview(code)

        ReviewStyle.ROAST -> roastCodeReview(code)

    }

    private fun seniorDeveloperReview(code: String): List<Map<String, String>> {
        val resourcePath = "/prompts/claude/senior_developer.md"

        // The template is read from the classpath on every call, with no caching, and decoded as
        // UTF-8. A missing resource fails through error() with an IllegalStateException.
        val promptTemplate: String = javaClass.getResource(resourcePath)?.readBytes()?.toString(Charsets.UTF_8)
            ?: error("Prompt template 'senior_developer.md' not found at $resourcePath in resource folder")

        // trimEnd drops the template's trailing newlines so exactly one blank line separates it
        // from the heading. trimIndent strips the source indent before format splices in the
        // template and diff. An empty diff still sends the full template and heading.
        val content = """
                    %s
                    
                    Here is the diff to review:
                    
                    %s
                """.trimIndent().format(promptTemplate.trimEnd(), code)

        // A single user-role message. The connector places this list under "messages" unchanged.
        return listOf(
            mapOf(
                "role" to "user",
                "content" to content
            )
        )
    }

    private fun securityReview(code: String): List<Map<String, String>> {
        val resourcePath = "/prompts/claude/security_researcher.md"
        val promptTemplate = javaClass.getResource(resourcePath)?.readBytes()?.toString(Charsets.UTF_8)
            ?: error("Prompt template 'security_researcher.md' not found at $resourcePath in resource folder")

            // Same layout as the senior developer prompt, except that a Markdown heading marks
            // where the diff starts.
            val content = """
                    %s
                    
                    ## GIT DIFF TO REVIEW:
                    
                    %s
                """.trimIndent().format(promptTemplate.trimEnd(), code)

        return listOf(
            mapOf(
                "role" to "user",
                "content" to content
            )
        )
    }


    private fun teacherCodeReview(code: String): List<Map<String, String>> {
        val resourcePath = "/prompts/claude/teacher.md"
        val promptTemplate: String = javaClass.getResource(resourcePath)?.readBytes()?.toString(Charsets.UTF_8)
            ?: error("Prompt template 'teacher.md' not found at $resourcePath in resource folder")

        // Identical to the security layout apart from the template file.
        val content = """
                    %s
                    
                    ## GIT DIFF TO REVIEW:
                    
                    %s
                """.trimIndent().format(promptTemplate.trimEnd(), code)

        return listOf(
            mapOf(
                "role" to "user",
                "content" to content
            )
        )
    }


    private fun roastCodeReview(code: String): List<Map<String, String>> {
        val resourcePath = "/prompts/claude/roast.md"
        val promptTemplate = javaClass.getResource(resourcePath)?.readBytes()?.toString(Charsets.UTF_8)
            ?: error("Prompt template 'roast.md' not found at $resourcePath in resource folder")

        val content = """
                     %s
                     
                     Now review the following diff:
                     
                     %s
                 """.trimIndent().format(promptTemplate.trimEnd(), code)


        return listOf(
            mapOf(
                "role" to "user",
                "content" to content
            )
        )
    }
}
