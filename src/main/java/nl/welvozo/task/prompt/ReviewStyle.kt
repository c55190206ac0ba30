/*
 * Maps user-supplied style names to review styles: fromStyleName matches case-insensitively, and
 * an unknown name logs the allowed names and then throws IllegalArgumentException.
 */
package nl.welvozo.task.prompt

import org.gradle.api.logging.Logging

enum class ReviewStyle(val styleName: String) {

    SENIOR_DEVELOPER("senior developer"),
    TEACHER("teacher"),
    SECURITY_RESEARCHER("security researcher"),
    ROAST("roast");

    companion object {

        private val LOG = Logging.getLogger(ReviewStyle::class.java)

        /**
         * Case is ignored, so "Teacher" resolves to TEACHER.
         */
        fun fromStyleName(name: String) = entries.find {
            it.styleName.equals(name, true)
        } ?: onError(name)

        private fun onError(name: String): ReviewStyle {
            // Joined with no spaces, e.g. "senior developer,teacher,security researcher,roast".
            val allowed = entries.joinToString(",", transform = ReviewStyle::styleName)
            LOG.error("Unknown style: $name, allowed values are: $allowed")
            throw IllegalArgumentException("Unknown style: $name")
        }
    }

}
