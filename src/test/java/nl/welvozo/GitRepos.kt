package nl.welvozo

import java.io.File
import org.eclipse.jgit.api.Git

/**
 * Makes a git repo in dir with App.kt committed on branch, then changes App.kt and adds the
 * untracked New.kt.
 */
fun repoWithChanges(dir: File, branch: String = "main"): File {
    Git.init().setDirectory(dir).setInitialBranch(branch).call().use { git ->
        File(dir, "App.kt").writeText("fun a() = 1\nfun b() = 2\n")
        git.add().addFilepattern("App.kt").call()
        git.commit().setMessage("First").setAuthor("Test", "test@example.com")
            .setCommitter("Test", "test@example.com").setSign(false).call()
    }
    File(dir, "App.kt").writeText("fun a() = 1\nfun b() = 3\n")
    File(dir, "New.kt").writeText("fun c() = 4\n")
    return dir
}
