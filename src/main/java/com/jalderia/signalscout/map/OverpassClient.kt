/*
 * Fetches ALPR surveillance points near a coordinate from an Overpass endpoint and turns the JSON
 * reply into KnownCamera records. fetchAround builds one query covering nodes and ways within the
 * radius, then tries each endpoint in order through post, and parses and returns the first body
 * that arrives. post gives null for a non-200 status, while thrown network errors are caught in
 * fetchAround, logged, and the next endpoint is tried.
 */
package com.jalderia.signalscout.map

import android.util.Log
import com.jalderia.signalscout.data.KnownCamera
import org.json.JSONObject
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder

/** Pulls the public ALPR map for an area from the Overpass (OpenStreetMap) API. */
object OverpassClient {

    private const val TAG = "OverpassClient"
    private const val UA = "SignalScout/1.0 (project.example)"

    // Two mirrors; the first failure falls through to the second. The system property
    // signalscout.overpass.url replaces them with one server of your own (the stand-in in stubs/).
    private val ENDPOINTS = System.getProperty("signalscout.overpass.url")?.let { listOf(it) } ?: listOf(
        "https://overpass-api.de/api/interpreter",
        "https://overpass.kumi.systems/api/interpreter"
    )

    /** Blocking — call off the main thread. Returns an empty list when no endpoint answers. */
    fun fetchAround(lat: Double, lon: Double, radiusMeters: Int): List<KnownCamera> {
        // "out center" makes Overpass attach a center point to each way, which parse reads when an
        // element has no lat or lon of its own.
        val query = """
            [out:json][timeout:25];
            (
              node["man_made"="surveillance"]["surveillance:type"="ALPR"](around:$radiusMeters,$lat,$lon);
              way["man_made"="surveillance"]["surveillance:type"="ALPR"](around:$radiusMeters,$lat,$lon);
            );
            out center;
        """.trimIndent()

        for (endpoint in ENDPOINTS) {
            // The return inside onSuccess exits fetchAround itself because the lambda is inline,
            // so no later endpoint is tried once a body arrives; a null body falls through to the
            // next endpoint.
            runCatching { post(endpoint, query) }
                .onSuccess { body -> if (body != null) return parse(body) }
                .onFailure { e -> Log.w(TAG, "endpoint $endpoint failed: ${e.message}") }
        }
        return emptyList()
    }

    private fun post(endpoint: String, query: String): String? {
        val conn = (URL(endpoint).openConnection() as HttpURLConnection).apply {
            requestMethod = "POST"
            connectTimeout = 15000
            readTimeout = 30000
            doOutput = true
            setRequestProperty("User-Agent", UA)
            setRequestProperty("Content-Type", "application/x-www-form-urlencoded")
        }
        return try {
            val body = "data=" + URLEncoder.encode(query, "UTF-8")
            conn.outputStream.use { it.write(body.toByteArray()) }
            // Any status but 200, including other 2xx codes, counts as no answer.
            if (conn.responseCode != 200) {
                Log.w(TAG, "HTTP ${conn.responseCode} from $endpoint")
                return null
            }
            conn.inputStream.bufferedReader().use { it.readText() }
        } finally {
            // Runs on the early null return and on thrown errors alike, so every path releases the
            // connection.
            conn.disconnect()
        }
    }

    private fun parse(body: String): List<KnownCamera> {
        val out = mutableListOf<KnownCamera>()
        val elements = JSONObject(body).optJSONArray("elements") ?: return out
        for (i in 0 until elements.length()) {
            val el = elements.optJSONObject(i) ?: continue
            // Ways carry their position in "center" instead of on the element itself.
            val lat = if (el.has("lat")) el.optDouble("lat") else el.optJSONObject("center")?.optDouble("lat") ?: continue
            val lon = if (el.has("lon")) el.optDouble("lon") else el.optJSONObject("center")?.optDouble("lon") ?: continue
            if (lat.isNaN() || lon.isNaN()) continue
            val tags = el.optJSONObject("tags")
            // The id joins type and numeric id, for example "way/456"; optString yields an empty
            // string for an absent tag, which takeIf turns into null.
            out += KnownCamera(
                id = el.optString("type", "node") + "/" + el.optLong("id"),
                lat = lat,
                lon = lon,
                operator = tags?.optString("operator")?.takeIf { it.isNotBlank() },
                type = tags?.optString("surveillance:type")?.takeIf { it.isNotBlank() },
                direction = tags?.optString("direction")?.takeIf { it.isNotBlank() }
            )
        }
        Log.i(TAG, "parsed ${out.size} known cameras")
        return out
    }
}
