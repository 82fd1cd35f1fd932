/*
 * Keeps a home-screen widget showing up to four score lines, drawn from one JSON snapshot held in
 * private shared preferences. The Flutter side pushes snapshots over a method channel, where they
 * are size-checked and rebuilt field by field before being stored, and every store re-renders the
 * widget at once. Provider callbacks and each publish also make sure one persisted periodic job
 * exists while any widget instance is placed, and removing the last instance cancels it.
 * parseEvents turns a scoreboard-style response into line objects, and ordered picks which four of
 * them to keep.
 */
package com.veldador.da1z_scores

import android.app.PendingIntent
import android.app.job.JobInfo
import android.app.job.JobScheduler
import android.appwidget.AppWidgetManager
import android.appwidget.AppWidgetProvider
import android.content.ComponentName
import android.content.Context
import android.os.Build
import android.view.View
import android.widget.RemoteViews

import io.flutter.embedding.engine.FlutterEngine
import io.flutter.plugin.common.MethodChannel

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

import org.json.JSONArray
import org.json.JSONObject

class ScoreWidget : AppWidgetProvider() {
    override fun onUpdate(
        context: Context,
        manager: AppWidgetManager,
        ids: IntArray,
    ) {
        // Renders before scheduling, so a newly placed widget shows the stored snapshot even when
        // scheduling is skipped because the job is already pending.
        render(context)
        schedule(context)
    }

    override fun onEnabled(context: Context) {
        render(context)
        schedule(context)
    }

    override fun onDisabled(context: Context) {
        // Cancels by the shared job id. schedule creates the job again only once getAppWidgetIds
        // reports an instance.
        context.getSystemService(JobScheduler::class.java)?.cancel(JOB_ID)
    }

    companion object {
        /**
         * Serves both as the job id and as the PendingIntent request code in render.
         */
        const val JOB_ID = 241031
        private const val PREFS = "da1z_widget_v1"
        private const val KEY = "snapshot"
        /**
         * Id rule for leagues and for league and team ids: 1 to 80 letters, digits, underscores,
         * dots or hyphens, matched against the whole string.
         */
        private val idPattern = Regex("[A-Za-z0-9_.-]{1,80}")

        private fun preferences(context: Context) =
            context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)

        /**
         * A missing key yields "{}" and unparsable stored text is caught, so callers always get an
         * object, possibly an empty one.
         */
        fun read(context: Context): JSONObject = try {
            JSONObject(preferences(context).getString(KEY, "{}") ?: "{}")
        } catch (_: Exception) {
            JSONObject()
        }

        fun write(context: Context, payload: JSONObject) {
            // apply() updates the in-memory preferences at once, so the render that follows
            // already reads the new snapshot.
            preferences(context).edit().putString(KEY, payload.toString()).apply()
            render(context)
        }

        /**
         * Keeps only string entries that pass the id rule, or for favourites a leagueId:eventId
         * pair whose event part allows no dot. The cap counts input positions, not kept entries,
         * so with max 4 and input ["a", 7, "b", "c", "d"] only "a", "b" and "c" survive.
         */
        private fun strings(source: JSONArray?, max: Int, favorites: Boolean = false) =
            JSONArray().also { output ->
                for (index in 0 until minOf(source?.length() ?: 0, max)) {
                    val value = source?.opt(index) as? String ?: continue
                    val valid = if (favorites) {
                        value.matches(Regex("[A-Za-z0-9_.-]{1,80}:[A-Za-z0-9_-]{1,64}"))
                    } else {
                        value.matches(idPattern)
                    }
                    if (valid) {
                        output.put(value)
                    }
                }
            }

        /**
         * Removes one fixed word case-insensitively, with an optional trailing plus. It then turns
         * CR, LF and tab into spaces, trims, and cuts the text to max characters, so " A\tB "
         * becomes "A B".
         */
        private fun clean(value: String, max: Int = 90) = value
            .replace(Regex("(?i)\\bESPN(?:\\+)?"), "")
            .replace(Regex("[\\r\\n\\t]"), " ")
            .trim()
            .take(max)

        /**
         * Builds a fresh object from the allowed fields only, so unknown keys, including any
         * teamIds on lines, never reach storage.
         */
        private fun sanitize(input: JSONObject): JSONObject {
            val teams = JSONArray()
            val inputTeams = input.optJSONArray("teams")
            // Examines at most the first 30 entries, and keeps a pair only when both ids pass the
            // id rule.
            for (index in 0 until minOf(inputTeams?.length() ?: 0, 30)) {
                val item = inputTeams?.optJSONObject(index) ?: continue
                val league = item.optString("leagueId")
                val team = item.optString("teamId")
                if (league.matches(idPattern) && team.matches(idPattern)) {
                    teams.put(JSONObject().put("leagueId", league).put("teamId", team))
                }
            }
            val lines = JSONArray()
            val inputLines = input.optJSONArray("lines")
            // Reads only the first four lines, one for each widget row.
            for (index in 0 until minOf(inputLines?.length() ?: 0, 4)) {
                val line = inputLines?.optJSONObject(index) ?: continue
                val keptLine = JSONObject()
                for (key in listOf(
                    "home",
                    "away",
                    "homeScore",
                    "awayScore",
                    "status",
                    "leagueId",
                    "eventId",
                )) {
                    // Missing keys become empty strings, so every stored line carries all seven
                    // text keys, each at most 90 characters.
                    keptLine.put(key, clean(line.optString(key, "")))
                }
                keptLine.put("live", line.optBoolean("live", false))
                // Clamps the time to [0, now]. A negative value becomes 0, which render shows as
                // no time, and a future value becomes the current moment.
                keptLine.put(
                    "updatedAt",
                    line.optLong("updatedAt", 0).coerceIn(0, System.currentTimeMillis()),
                )
                // A missing flag counts as offline, so a line is treated as fresh only when the
                // sender says otherwise.
                keptLine.put("offline", line.optBoolean("offline", true))
                lines.put(keptLine)
            }
            return JSONObject()
                .put("leagues", strings(input.optJSONArray("leagues"), 4))
                .put("favorites", strings(input.optJSONArray("favorites"), 500, true))
                .put("teams", teams)
                .put("lines", lines)
                .put(
                    "updatedAt",
                    input.optLong("updatedAt", 0).coerceIn(0, System.currentTimeMillis()),
                )
                .put("offline", input.optBoolean("offline", true))
        }

        fun register(context: Context, engine: FlutterEngine) {
            val applicationContext = context.applicationContext
            MethodChannel(engine.dartExecutor.binaryMessenger, "com.veldador.scores/widget")
                .setMethodCallHandler { call, result ->
                    when (call.method) {
                        "supported" -> result.success(true)
                        "publish" -> try {
                            val encoded = call.argument<String>("payload") ?: "{}"
                            // A payload over 64 KiB of UTF-8 makes require throw. That lands in
                            // the catch and is reported as an error instead of being stored.
                            require(encoded.toByteArray(Charsets.UTF_8).size <= 64 * 1024)
                            // Parse errors also end in the catch before anything is written. write
                            // re-renders, so the widget shows the new data before scheduling is
                            // attempted.
                            write(applicationContext, sanitize(JSONObject(encoded)))
                            schedule(applicationContext)
                            result.success(true)
                        } catch (_: Exception) {
                            // Any failure answers with the WIDGET error code and a fixed message.
                            result.error("WIDGET", "No se pudo actualizar el widget.", null)
                        }
                        "pin" -> {
                            val manager = AppWidgetManager.getInstance(applicationContext)
                            // Pinning needs API 26 and launcher support. Without either, the call
                            // answers false instead of an error.
                            if (Build.VERSION.SDK_INT >= 26 &&
                                manager.isRequestPinAppWidgetSupported
                            ) {
                                try {
                                    // Returns the platform's boolean, which tells whether the
                                    // request was handed to the system, not whether the user
                                    // accepted it.
                                    result.success(
                                        manager.requestPinAppWidget(
                                            ComponentName(applicationContext, ScoreWidget::class.java),
                                            null,
                                            null,
                                        ),
                                    )
                                } catch (_: Exception) {
                                    result.success(false)
                                }
                            } else {
                                result.success(false)
                            }
                        }
                        else -> result.notImplemented()
                    }
                }
        }

        /**
         * Does nothing when no widget instance exists, when no JobScheduler is available, or when
         * the job id is already pending. Because of that, repeated calls from onUpdate and publish
         * never restart the period.
         */
        fun schedule(context: Context) {
            val ids = AppWidgetManager.getInstance(context)
                .getAppWidgetIds(ComponentName(context, ScoreWidget::class.java))
            if (ids.isEmpty()) {
                return
            }
            val scheduler = context.getSystemService(JobScheduler::class.java) ?: return
            if (scheduler.getPendingJob(JOB_ID) != null) {
                return
            }
            try {
                // The job runs about every 30 minutes whenever any network is present, and it is
                // kept across reboots. Scheduling errors are swallowed, which leaves the widget
                // without periodic refresh.
                scheduler.schedule(
                    JobInfo.Builder(JOB_ID, ComponentName(context, ScoreWidgetJob::class.java))
                        .setRequiredNetworkType(JobInfo.NETWORK_TYPE_ANY)
                        .setPeriodic(30 * 60 * 1000L)
                        .setPersisted(true)
                        .build(),
                )
            } catch (_: Exception) {
            }
        }

        /**
         * Draws the stored snapshot into every placed instance. With no instances it returns
         * before reading preferences.
         */
        fun render(context: Context) {
            val manager = AppWidgetManager.getInstance(context)
            val ids = manager.getAppWidgetIds(ComponentName(context, ScoreWidget::class.java))
            if (ids.isEmpty()) {
                return
            }
            val snapshot = read(context)
            val lines = snapshot.optJSONArray("lines") ?: JSONArray()
            val views = RemoteViews(context.packageName, R.layout.score_widget)
            // Tapping anywhere opens the app's launch activity. If the package has no launch
            // intent, the widget gets no click action.
            context.packageManager.getLaunchIntentForPackage(context.packageName)?.let { intent ->
                views.setOnClickPendingIntent(
                    R.id.widget_root,
                    PendingIntent.getActivity(
                        context,
                        JOB_ID,
                        intent,
                        PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT,
                    ),
                )
            }
            val rows = intArrayOf(R.id.widget_row_1, R.id.widget_row_2, R.id.widget_row_3, R.id.widget_row_4)
            val teamLines = intArrayOf(
                R.id.widget_teams_1,
                R.id.widget_teams_2,
                R.id.widget_teams_3,
                R.id.widget_teams_4,
            )
            val statusLines = intArrayOf(
                R.id.widget_status_1,
                R.id.widget_status_2,
                R.id.widget_status_3,
                R.id.widget_status_4,
            )
            val hour = SimpleDateFormat("HH:mm", Locale.getDefault())
            // Rows past the last stored line are hidden, so a snapshot with two lines shows two
            // rows.
            for (index in 0 until 4) {
                val line = lines.optJSONObject(index)
                views.setViewVisibility(rows[index], if (line == null) View.GONE else View.VISIBLE)
                if (line == null) {
                    continue
                }
                val updatedAt = line.optLong("updatedAt", 0)
                // A zero timestamp, which sanitize gives to missing or negative values, shows the
                // placeholder text.
                val updated = if (updatedAt > 0) hour.format(Date(updatedAt)) else "sin hora"
                // Highlighted only when the line was fetched online within the last two minutes.
                val recent = updatedAt > 0 &&
                    System.currentTimeMillis() - updatedAt in 0L until 120_000L &&
                    !line.optBoolean("offline", true)
                // Stored text is cleaned again here, with scores cut to 12 characters, so a
                // snapshot that never went through sanitize still fits the layout.
                val home = clean(line.optString("home"))
                val away = clean(line.optString("away"))
                val homeScore = clean(line.optString("homeScore"), 12)
                val awayScore = clean(line.optString("awayScore"), 12)
                // With home A scoring 2 and away B scoring 1, the row reads "A 2  ·  B 1". Blank
                // scheduled scores leave only the names and separators.
                views.setTextViewText(teamLines[index], "$home $homeScore  ·  $away $awayScore")
                val state = if (line.optBoolean("live", false)) {
                    "En juego"
                } else {
                    // The default applies only when the key is absent. Sanitized lines always
                    // carry status, so an empty stored status shows as empty.
                    clean(line.optString("status", "Publicado"), 32)
                }
                views.setTextViewText(statusLines[index], "$state · $updated")
                views.setTextColor(
                    statusLines[index],
                    if (recent) 0xffc7f54b.toInt() else 0xffa4adb8.toInt(),
                )
            }
            // The empty message depends on the array length, not on how many rows were drawn.
            views.setViewVisibility(
                R.id.widget_empty,
                if (lines.length() == 0) View.VISIBLE else View.GONE,
            )
            val updatedAt = snapshot.optLong("updatedAt", 0)
            val updated = if (updatedAt > 0) {
                SimpleDateFormat("dd/MM HH:mm", Locale.getDefault()).format(Date(updatedAt))
            } else {
                "sin datos"
            }
            // A missing flag counts as a saved copy, matching sanitize's default.
            val mode = if (snapshot.optBoolean("offline", true)) "Copia guardada" else "Consulta"
            views.setTextViewText(
                R.id.widget_updated,
                "$mode · $updated · Abrir DA1Z",
            )
            // One RemoteViews goes to all instance ids, so every placed widget shows identical
            // content.
            manager.updateAppWidget(ids, views)
        }

        /**
         * Accepts the score as an object (displayValue, then value), a number or a string, and
         * gives an empty score for anything else. Numbers are printed as they are, with no
         * cleaning and no length cap.
         */
        private fun score(side: JSONObject): String = when (val value = side.opt("score")) {
            is JSONObject -> clean(value.optString("displayValue", value.optString("value", "")), 12)
            is Number -> value.toString()
            is String -> clean(value, 12)
            else -> ""
        }

        /**
         * Reads at most 300 events and uses only the first competition of each. Events without
         * exactly two competitor objects are skipped. Every line gets the passed at and offline
         * values, plus teamIds so that ordered can match followed teams.
         */
        fun parseEvents(data: JSONObject, league: String, at: Long, offline: Boolean): List<JSONObject> {
            val output = mutableListOf<JSONObject>()
            val events = data.optJSONArray("events") ?: return output
            for (eventIndex in 0 until minOf(events.length(), 300)) {
                val event = events.optJSONObject(eventIndex) ?: continue
                val competition = event.optJSONArray("competitions")?.optJSONObject(0) ?: continue
                val competitors = competition.optJSONArray("competitors") ?: continue
                if (competitors.length() != 2) {
                    continue
                }
                val firstSide = competitors.optJSONObject(0) ?: continue
                val secondSide = competitors.optJSONObject(1) ?: continue
                // The first side is home unless it is marked away. For example, [away X, home Y]
                // gives home Y, and two unmarked sides make the first one home.
                val home = if (firstSide.optString("homeAway") == "away") secondSide else firstSide
                val away = if (home === firstSide) secondSide else firstSide
                // The competition's status wins over the event's. With neither, the state is empty
                // and the line is labelled "Publicado".
                val status = competition.optJSONObject("status") ?: event.optJSONObject("status")
                val type = status?.optJSONObject("type") ?: JSONObject()
                val state = type.optString("state")
                // Uses team data, else athlete data. Each name key falls back only when it is
                // missing, so an empty abbreviation stays empty instead of giving way to the
                // longer names.
                fun label(competitor: JSONObject): String {
                    val side = competitor.optJSONObject("team")
                        ?: competitor.optJSONObject("athlete")
                        ?: JSONObject()
                    return clean(
                        side.optString(
                            "abbreviation",
                            side.optString("shortDisplayName", side.optString("displayName", "Por confirmar")),
                        ),
                    )
                }
                val teamIds = JSONArray()
                val homeTeam = home.optJSONObject("team") ?: JSONObject()
                val awayTeam = away.optJSONObject("team") ?: JSONObject()
                // Ids come only from team objects, so athlete-only sides add empty strings.
                teamIds.put(homeTeam.optString("id")).put(awayTeam.optString("id"))
                // Pre-game lines get blank scores even when the source sends zeros.
                val scheduled = state == "pre"
                output.add(
                    JSONObject()
                        .put("leagueId", league)
                        .put("eventId", event.optString("id"))
                        .put("home", label(home))
                        .put("away", label(away))
                        .put("homeScore", if (scheduled) "" else score(home))
                        .put("awayScore", if (scheduled) "" else score(away))
                        .put(
                            "status",
                            when (state) {
                                "in" -> "En juego"
                                "pre" -> "Programado"
                                "post" -> "Final"
                                else -> "Publicado"
                            },
                        )
                        .put("live", state == "in")
                        .put("updatedAt", at)
                        .put("offline", offline)
                        .put("teamIds", teamIds),
                )
            }
            return output
        }

        /**
         * Drops repeated leagueId:eventId pairs, keeping the first of each, then ranks the rest
         * and returns at most four.
         */
        fun ordered(lines: List<JSONObject>, config: JSONObject): JSONArray {
            val favorites = config.optJSONArray("favorites") ?: JSONArray()
            val favoriteSet = (0 until favorites.length()).map { favorites.optString(it) }.toSet()
            val teams = config.optJSONArray("teams") ?: JSONArray()
            // Favourite events weigh most, then followed teams, then live games.
            fun priority(line: JSONObject): Int {
                val event = line.optString("leagueId") + ":" + line.optString("eventId")
                // A live favourite scores 100 + 20 = 120, a followed team's finished game scores
                // 50, and a plain live game scores 20.
                var value = if (favoriteSet.contains(event)) 100 else 0
                val ids = line.optJSONArray("teamIds") ?: JSONArray()
                for (index in 0 until teams.length()) {
                    val team = teams.optJSONObject(index) ?: continue
                    // A followed team counts only within its own league, so the same team id in
                    // another league does not match.
                    if (team.optString("leagueId") == line.optString("leagueId") &&
                        (0 until ids.length()).any { ids.optString(it) == team.optString("teamId") }
                    ) {
                        value += 50
                        // Stops after the first match, so two followed teams in one game still add
                        // only 50.
                        break
                    }
                }
                if (line.optBoolean("live", false)) {
                    value += 20
                }
                return value
            }
            val unique = lines.distinctBy { "${it.optString("leagueId")}:${it.optString("eventId")}" }
            // sortedByDescending is stable, so equal priorities keep their input order. take(4)
            // matches the four rows that render can show.
            return JSONArray(unique.sortedByDescending(::priority).take(4))
        }
    }
}
