/*
 * Looks up an installation on the Parse server named in FendatorParseConfig through its REST
 * installations endpoint, sending the application id and master key as headers.
 */
package com.fendator.capacitor

import com.fendator.capacitor.plugin.Parse.FendatorParseConfig

import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder

import org.json.JSONObject

/** Reads an installation back from the Parse server that scripts/parse-server.sh runs, with its master key. */
object ParseServer {
    fun installation(installationId: String): JSONObject? {
        // The where query is a JSON object matching on installationId, URL-encoded in UTF-8.
        val where = URLEncoder.encode(JSONObject().put("installationId", installationId).toString(), "UTF-8")
        val url = URL("${FendatorParseConfig.getString("server")}/installations?where=$where")
        val connection = url.openConnection() as HttpURLConnection
        connection.setRequestProperty("X-Parse-Application-Id", FendatorParseConfig.getString("applicationId"))
        connection.setRequestProperty("X-Parse-Master-Key", "fendator-master-key")
        // Returns the first match, or null when results is empty; an HTTP error status makes
        // inputStream throw instead.
        return JSONObject(connection.inputStream.bufferedReader().readText()).getJSONArray("results").optJSONObject(0)
    }
}
