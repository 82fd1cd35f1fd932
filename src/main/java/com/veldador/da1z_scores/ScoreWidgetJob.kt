/*
 * Refreshes the score widget's stored data in the background as an Android job service. onStartJob
 * reads the cached state through ScoreWidget and fetches a scoreboard for up to four of its
 * leagues on a single worker thread. It then merges the parsed events back into the stored state,
 * unless that state changed during the run. fetch keeps its open connection in a shared volatile
 * field, so onStopJob and onDestroy can set the cancelled flag, disconnect it and stop the
 * executor from another thread.
 */
package com.veldador.da1z_scores

import android.app.job.JobParameters
import android.app.job.JobService
import android.os.SystemClock
import java.io.ByteArrayOutputStream
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder
import java.text.SimpleDateFormat
import java.time.Instant
import java.util.Date
import java.util.Locale
import java.util.TimeZone
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.atomic.AtomicBoolean
import org.json.JSONArray
import org.json.JSONObject

class ScoreWidgetJob : JobService() {
    private var executor: ExecutorService? = null
    /**
     * Checked between leagues, before each read chunk and before writing; once set, the worker
     * writes nothing and skips jobFinished.
     */
    private val cancelled = AtomicBoolean(false)
    @Volatile private var connection: HttpURLConnection? = null

    override fun onStartJob(params: JobParameters): Boolean {
        cancelled.set(false)
        executor = Executors.newSingleThreadExecutor().also { it.execute {
            try {
                val cached = ScoreWidget.read(this)
                val leagues = cached.optJSONArray("leagues") ?: JSONArray()
                val events = mutableListOf<JSONObject>()
                var ok = 0
                var offline = false
                // The query date uses a fixed zone, so it does not follow the device's zone.
                val currentDate = SimpleDateFormat("yyyyMMdd", Locale.US).apply { timeZone = TimeZone.getTimeZone("America/Tegucigalpa") }.format(Date())
                // Only the first four cached leagues are fetched; with six cached, two are
                // ignored.
                for (i in 0 until minOf(leagues.length(), 4)) {
                    if (cancelled.get()) break
                    val league = leagues.optString(i)
                    // Names failing the pattern are skipped without counting as a success or as
                    // offline.
                    if (!league.matches(Regex("[A-Za-z0-9_.-]{1,80}"))) continue
                    try {
                        val query = "https://scoreboard.example/api/scoreboard?league=${
                            URLEncoder.encode(league, "UTF-8")
                        }&date=$currentDate"
                        val data = fetch(query)
                        // A league counts as offline if the source marks it stale or if _updatedAt
                        // is missing or unparseable, which leaves updatedAt at 0.
                        val stale = data.optBoolean("_sourceStale", false) || data.optJSONObject("_meta")?.optBoolean("stale", false) == true
                        val updatedAt = try { Instant.parse(data.optString("_updatedAt")).toEpochMilli() } catch (_: Exception) { 0L }
                        events += ScoreWidget.parseEvents(data, league, updatedAt, stale || updatedAt == 0L)
                        offline = offline || stale || updatedAt == 0L
                        ok++
                    } catch (_: Exception) {
                        // Keep the cached lines of this league, marked as offline
                        val lines = cached.optJSONArray("lines") ?: JSONArray()
                        for (j in 0 until lines.length()) {
                            val line = lines.optJSONObject(j)
                            if (line != null && line.optString("leagueId") == league) {
                                line.put("offline", true)
                                events += line
                            }
                        }
                        offline = true
                    }
                }
                if (cancelled.get()) return@execute
                val current = ScoreWidget.read(this)
                // The run writes nothing if the league list was edited or a newer updatedAt was
                // stored while it fetched, so newer state is not overwritten.
                if (current.optJSONArray("leagues").toString() != cached.optJSONArray("leagues").toString() || current.optLong("updatedAt", 0) > cached.optLong("updatedAt", 0)) return@execute
                // Lines are replaced only after at least one success. With 0 of 3 leagues fetched,
                // the old lines stay and offline becomes true.
                if (ok > 0) current.put("lines", ScoreWidget.ordered(events, current)).put("updatedAt", System.currentTimeMillis())
                current.put("offline", offline || ok == 0)
                ScoreWidget.write(this, current)
            } catch (_: Exception) {
            } finally {
                connection?.disconnect()
                connection = null
                // This runs only when not cancelled; after onStopJob the framework is not told the
                // job finished.
                if (!cancelled.get()) jobFinished(params, false)
                it.shutdown()
            }
        } }
        // Returning true keeps the job running until jobFinished.
        return true
    }

    private fun fetch(url: String): JSONObject {
        val started = SystemClock.elapsedRealtime()
        val value = (URL(url).openConnection() as HttpURLConnection).also { connection = it }
        value.connectTimeout = 8000
        value.readTimeout = 8000
        value.instanceFollowRedirects = false
        value.setRequestProperty("Accept", "application/json")
        try {
            // Rejects non-200 responses, including unfollowed redirects, and any declared body
            // over 2,097,152 bytes.
            if (cancelled.get() || value.responseCode != HttpURLConnection.HTTP_OK || value.contentLengthLong > 2_097_152L) throw IllegalStateException("Check failed.")
            val output = ByteArrayOutputStream()
            value.inputStream.use { input ->
                val chunk = ByteArray(16_384)
                while (true) {
                    if (cancelled.get() || SystemClock.elapsedRealtime() - started >= 12_000L) throw IllegalStateException("Check failed.")
                    // The read timeout shrinks to what remains of the 12-second budget. At 9,500
                    // ms elapsed it is 2,500 ms, and it never drops below 1 ms.
                    value.readTimeout = minOf(8_000L, 12_000L - (SystemClock.elapsedRealtime() - started)).coerceAtLeast(1L).toInt()
                    val length = input.read(chunk)
                    if (length < 0) break
                    // Caps the actual body size even when Content-Length is absent.
                    if (output.size() + length > 2_097_152) throw IllegalStateException("Check failed.")
                    output.write(chunk, 0, length)
                }
            }
            return JSONObject(output.toString("UTF-8"))
        } finally {
            value.disconnect()
            connection = null
        }
    }

    override fun onStopJob(params: JobParameters): Boolean {
        cancelled.set(true)
        connection?.disconnect()
        executor?.shutdownNow()
        // Returning false asks the framework not to reschedule.
        return false
    }

    override fun onDestroy() {
        cancelled.set(true)
        connection?.disconnect()
        executor?.shutdownNow()
        super.onDestroy()
    }
}
