/*
 * Holds the settings users put under aiReviewMate in the build script, with git settings in a
 * nested block; the plugin supplies the defaults.
 */
package nl.welvozo.properties

import javax.inject.Inject
import org.gradle.api.model.ObjectFactory
import org.gradle.api.provider.Property
import org.gradle.api.tasks.Nested

/**
 * Extension for the ai-review-mate plugin. This is a DSL for the plugin.
 */
abstract class AiReviewMateExtension @Inject constructor(objects: ObjectFactory) {
    companion object {
        const val NAME: String = "aiReviewMate"
    }
    /**
     * Created through the ObjectFactory so Gradle can instantiate the abstract class and expose it
     * as a nested DSL block.
     */
    @Nested
    val git: GitExtension = objects.newInstance(GitExtension::class.java)

    abstract val model: Property<String>
    abstract val apiKeyEnvironmentVariable: Property<String>
    abstract val reviewStyle: Property<String>
    abstract val apiUrl: Property<String>

}
