/*
 * Finds the most recent logged-in session id in the WebView's Local Storage LevelDB log files.
 * searchForSessionId lists the .log files in the leveldb folder under the first local storage path
 * and reads each file as text. In each file a regex picks the first sessionID entry that is
 * followed by "hasUser":true. Each hit is paired with its file's lastModified time, and the newest
 * is stored for getSessionId. Errors are logged and swallowed, so an unsuccessful search leaves
 * the stored id null.
 */
package com.fendator.capacitor.app.migration

import androidx.annotation.VisibleForTesting

import com.getcapacitor.Logger

import java.io.File
import java.io.FileFilter
import java.io.IOException

/**
 * Local Storage Session Finder class.
 * Parses all the LevelDB log files to find the most recent session ID.
 *
 * @see com.fendator.capacitor.app.migration.LocalStorageSessionFinder
 */
class FendatorLocalStorageSessionFinder : LocalStorageSessionFinder {
    /**
     * Each search replaces this value, with null when nothing is found.
     */
    private var sessionId: String? = null

    override fun searchForSessionId(webViewDataProvider: WebViewDataProvider) {
        val sessionIdList: MutableList<Pair<String, Long>> = mutableListOf()

        // An exception from any file, such as an IOException from readText, ends the loop early,
        // but ids already collected are still used below.
        try {
            for (fileToSearch in this.findLevelDBLogFiles(webViewDataProvider.getLocalStoragePaths())) {
                extractSessionIdFromFile(fileToSearch)?.let { sessionId ->
                    sessionIdList.add(Pair(sessionId, fileToSearch.lastModified()))
                }
            }

            Logger.debug("Found these sessionIds: $sessionIdList")
        } catch (e: Exception) {
            Logger.debug("Exception happened while looking for the session Id. ${e.localizedMessage}")
            e.printStackTrace()
        }

        // The id with the newest timestamp wins. For example, ("a",100) and ("b",250) give "b". On
        // a tie the earlier pair in the list wins, and an empty list gives null.
        this.sessionId = findRecentSessionId(sessionIdList)
        Logger.debug("Selected this sessionId: $sessionId")
    }

    override fun getSessionId(): String? = this.sessionId

    @VisibleForTesting
    fun findLevelDBLogFiles(allLocalStoragePaths: List<String>): Array<File> {
        if (allLocalStoragePaths.isEmpty()) {
            Logger.debug("Unable to locate `Local Storage` folder")
            return emptyArray()
        }

        // Only the first local storage path is searched; any further paths are ignored.
        val localStoragePath = allLocalStoragePaths.first()
        return try {
            val levelDbDir = File("$localStoragePath/$FOLDER_LEVEL_DB")
            findLogFiles(levelDbDir = levelDbDir)
        } catch (e: Exception) {
            Logger.debug("Unable to locate levelDB log file in '$localStoragePath': $e")
            emptyArray()
        }
    }

    @VisibleForTesting
    fun findLogFiles(levelDbDir: File?): Array<File> =
        levelDbDir?.listFiles(
            FileFilter { file ->
                file.name.endsWith(FILE_TYPE_LOG)
            },
        ) ?: emptyArray()

    @VisibleForTesting
    @Throws(IOException::class)
    fun extractSessionIdFromFile(file: File): String? {
        // The whole binary log is decoded as UTF-8 text so the regex can scan it. A large file is
        // read fully into memory.
        val logFileContent = file.readText()

        val matcher = REGEX_SESSION_ID.toPattern().matcher(logFileContent)

        if (!matcher.find()) {
            Logger.debug("No sessionId found in: ${file.absolutePath}")
            return null
        }

        // Group 1 can be an empty string when the stored id is "", and that is returned as is.
        val sessionId = matcher.group(1)
        Logger.debug("Found sessionId: '$sessionId'")
        return sessionId
    }

    private fun findRecentSessionId(sessionIdList: List<Pair<String, Long>>): String? =
        sessionIdList.maxByOrNull { it.second }?.first

    companion object {
        /**
         * Group 1 is the session id value, which stops at its closing quote, so a line that holds
         * several records gives the first one whose id is immediately followed by "hasUser":true.
         */
        private const val REGEX_SESSION_ID = "sessionID\":\"([^\"]*)\",\"hasUser\":true"
        private const val FOLDER_LEVEL_DB = "leveldb"
        private const val FILE_TYPE_LOG = ".log"
    }
}
