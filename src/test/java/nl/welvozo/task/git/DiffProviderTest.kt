/*
 * Checks DiffProvider against small repos built by repoWithChanges. One test covers a diff taken
 * from a nested folder, the other an absent root branch.
 */
package nl.welvozo.task.git

import java.io.File
import nl.welvozo.repoWithChanges
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertThrows
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir

class DiffProviderTest {

    @Test
    fun `the diff from a folder inside the work tree holds the changed tracked file and the new untracked one`(
        @TempDir dir: File
    ) {
        // The empty sub folder lies inside the work tree, so getDiff has to find the repo from
        // below its root. The diff paths stay relative to that root, as in a/App.kt.
        val subfolder = File(repoWithChanges(dir), "sub").apply { mkdirs() }

        val diff = DiffProvider("main").getDiff(subfolder)

        assertTrue(diff.contains("diff --git a/App.kt b/App.kt\n"), diff)
        assertTrue(diff.contains("-fun b() = 2\n+fun b() = 3\n"), diff)
        assertTrue(diff.contains("diff --git a/New.kt b/New.kt\nnew file mode"), diff)
        assertTrue(diff.contains("+fun c() = 4\n"), diff)
    }

    @Test
    fun `a root branch the repo does not have fails with its name`(@TempDir dir: File) {
        // The repo only has master while main is requested, and the exact message names the
        // missing branch.
        val error = assertThrows(IllegalStateException::class.java) {
            DiffProvider("main").getDiff(repoWithChanges(dir, branch = "master"))
        }

        assertEquals("Root branch not found in git repository: main", error.message)
    }
}
