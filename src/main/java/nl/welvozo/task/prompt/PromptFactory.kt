package nl.welvozo.task.prompt

/**
 * A fun interface, so a lambda taking style and code can implement it.
 */
fun interface PromptFactory {

    /**
     * Builds a list of messages to be sent to generative ai models.
     */
    fun buildPrompt(style: ReviewStyle, code: String): List<Map<String, String>>

}
