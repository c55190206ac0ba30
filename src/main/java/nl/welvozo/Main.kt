package nl.welvozo

import java.io.File
import nl.welvozo.task.git.DiffProvider

/**
 * Prints the diff of the current working directory against 'main'.
 * Useful to check the git setup without running the review task.
 */
fun main() {
    val baseDirectory = File(System.getProperty("user.dir"))
    // Uses 'main' directly instead of the rootBranch setting from the extension.
    val diffProvider = DiffProvider("main")
    val diff = diffProvider.getDiff(baseDirectory)
    println(diff)
}
