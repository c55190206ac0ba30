package nl.welvozo.properties

import org.gradle.api.provider.Property

/**
 * Settings for the git environment.
 */
abstract class GitExtension {

    /**
     * The root branch of the git repository.
     * Normally 'main' or 'master' depending on the installation.
     */
    abstract val rootBranch: Property<String>

    init {
        // Set as a convention, so a branch given in the build script still overrides 'main'.
        rootBranch.convention("main")
    }

}
