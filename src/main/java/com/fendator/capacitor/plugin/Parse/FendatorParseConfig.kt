/*
 * Reads the FendatorParse section of the bundled capacitor.config.json and answers dotted-path
 * lookups on it. load must run first; until then config is an empty object and every lookup gets
 * its default or null. A key such as "a.b.c" walks objects "a" then "b" through
 * getConfigObjectDeepest and reads "c" from the result.
 */
package com.fendator.capacitor.plugin.Parse

import android.content.res.AssetManager
import com.getcapacitor.Logger
import java.io.BufferedReader
import java.io.InputStreamReader
import org.json.JSONException
import org.json.JSONObject

object FendatorParseConfig {
    private var config: JSONObject = JSONObject()

    private fun loadConfig(assets: AssetManager) {
        // assets.open throws IOException if the file is missing; use closes the reader either way.
        val bufferedReader = BufferedReader(InputStreamReader(assets.open("capacitor.config.json")))
        bufferedReader.use {
            val text = it.readText()

            // A missing "plugins" or "FendatorParse" throws before assignment, leaving config
            // unchanged.
            config =
                JSONObject(text)
                    // Note: getJSONObject() throws if key does not exist
                    .getJSONObject("plugins")
                    .getJSONObject("FendatorParse")
        }
    }

    /**
     * "a.b.c" gives "c"; a key without dots is returned whole.
     */
    private fun getConfigKey(key: String): String = key.split(".").last()

    private fun getConfigObjectDeepest(key: String): JSONObject? {
        return try {
            val splitKey = key.split(".")
            var obj = config

            // Walks every segment but the last: i = 0 and 1 for "a.b.c"; for a key without dots
            // the range is empty and config itself is returned.
            for (i in 0..<(splitKey.size - 1)) {
                obj = obj.getJSONObject(splitKey[i])
            }

            obj
        } catch (throwable: JSONException) {
            Logger.warn(
                "getConfigObjectDeepest(key:) threw JSONException for key: $key, ${throwable.message}",
            )
            null
        }
    }

    /**
     * has and getObject use the key verbatim at the top level, with no dotted path.
     */
    fun has(key: String) = config.has(key)

    fun getObject(key: String): JSONObject? {
        return try {
            config.getJSONObject(key)
        } catch (throwable: JSONException) {
            Logger.warn(
                "getObject(key:) threw JSONException for key: $key, ${throwable.message}",
            )
            null
        }
    }

    @JvmOverloads
    fun getString(
        key: String,
        defaultValue: String = "",
    ): String {
        val configKey = getConfigKey(key)
        // The default applies when the path or the final key is missing.
        return getConfigObjectDeepest(key)?.optString(configKey, defaultValue) ?: defaultValue
    }

    @Throws(JSONException::class)
    fun getBoolean(
        key: String,
        defaultValue: Boolean = true,
    ): Boolean {
        val configKey = getConfigKey(key)
        // The default, true unless given, applies when the path or key is missing; a stored
        // non-boolean value throws JSONException.
        return getConfigObjectDeepest(key)?.takeIf { it.has(configKey) }?.getBoolean(configKey) ?: defaultValue
    }

    fun load(assets: AssetManager) {
        loadConfig(assets)
    }
}
