/*
 * Builds a unified diff between two sides: the tree of the commit a branch name resolves to, and
 * the files on disk in the repository that encloses a given directory. The repository is found by
 * searching upward from that directory. The branch commit's tree becomes the old side and the
 * working tree the new side, and the result is returned as UTF-8 text.
 */
package nl.welvozo.task.git

import java.io.ByteArrayOutputStream
import java.io.File
import java.io.IOException
import kotlin.text.Charsets
import org.eclipse.jgit.api.Git
import org.eclipse.jgit.lib.ObjectId
import org.eclipse.jgit.revwalk.RevWalk
import org.eclipse.jgit.storage.file.FileRepositoryBuilder
import org.eclipse.jgit.treewalk.AbstractTreeIterator
import org.eclipse.jgit.treewalk.CanonicalTreeParser
import org.eclipse.jgit.treewalk.FileTreeIterator
import org.gradle.api.logging.Logging

/**
 * Provides the diff for the current git repository.
 */
class DiffProvider(
    val rootBranch: String
) {
    companion object {
        private val LOG = Logging.getLogger(DiffProvider::class.java)
    }

    /**
     * Each hunk shows up to 20 unchanged lines around a change, giving the reviewer more context
     * than git's default of 3.
     */
    val contextLines = 20

    private fun findRootFolder(projectDir: File): File {
        // findGitDir searches upward from projectDir for the repository; only its work tree is
        // kept, and the repository is closed.
        return FileRepositoryBuilder()
            .findGitDir(projectDir)
            .build()
            .use { it.workTree }
    }

    fun getDiff(projectDir: File): String {
        return findRootFolder(projectDir).let { rootFolder ->
            Git.open(rootFolder).use { git ->
                val repository = git.repository
                ByteArrayOutputStream().let { out ->
                    git.diff()
                        .setCached(false)
                        .setContextLines(contextLines)
                        .setOldTree(getTreeIterator(git, rootBranch))
                        .setNewTree(FileTreeIterator(repository))
                        .setOutputStream(out)
                        .call()
                    out.toString(Charsets.UTF_8).apply {
                        LOG.debug("Found diff (compared with main~HEAD): \n $this")
                    }
                }
            }
        }
    }

    private fun getTreeIterator(git: Git, branch: String): AbstractTreeIterator {
        // resolve returns null for a name it cannot find, and that null becomes an error naming
        // the branch.
        val commitId: ObjectId = git.repository.resolve(branch)
            ?: throw IllegalStateException("Root branch not found in git repository: $branch")
        return getCanonicalTreeParser(git, commitId)
    }

    @Throws(IOException::class)
    private fun getCanonicalTreeParser(git: Git, commitId: ObjectId): AbstractTreeIterator {
        RevWalk(git.repository).use { walk ->
            val commit = walk.parseCommit(commitId)
            val treeId = commit.tree.id
            git.repository.newObjectReader().use { reader ->
                return CanonicalTreeParser(null, reader, treeId)
            }
        }
    }
}
