/*
 * Checks the refresh path end to end: the app publishes a snapshot, a local scoreboard server
 * serves one league for today, and the job runs. The widget's rows, status colour, stored lines
 * and footer are then read back. Two more tests call ScoreWidget.parseEvents and
 * ScoreWidget.ordered directly on hand-built JSON, to pin down event parsing and line ranking.
 */
package com.veldador.da1z_scores

import android.widget.TextView
import com.veldador.da1z_scores.Host.event
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ScoreWidgetJobTest {
    @Test
    fun refreshShowsServedGamesInOrderAndKeepsAFailedLeagueOffline() {
        val view = Host.place()
        // The snapshot follows MOT in hon.1 and carries a copa line that the server below never
        // serves.
        Host.publish(Host.start(), """{"leagues":["hon.1","copa"],"teams":[{"leagueId":"hon.1","teamId":"MOT"}],"offline":false,
            "lines":[{"home":"CAN","away":"MEX","homeScore":"1","awayScore":"1","status":"Final","leagueId":"copa","eventId":"9","offline":false}]}""")
        ScoreboardServer().use { server ->
            server.put("hon.1", Host.today(), Host.scoreboard(
                event("1", "post", "OLI", "VIC", "2", "0"),
                event("2", "pre", "RSP", "UPN", "0", "0"),
                event("3", "in", "MAR", "MOT", "1", "3"),
            ))
            // Runs inside use, so the server is still up while the job fetches; it returns once
            // the job finishes or 30 seconds pass.
            Host.runJob()
        }
        // MAR–MOT is live and has the followed MOT, so it leads; the other served games keep their
        // served order, and the stored copa line comes last. The scheduled game shows no scores
        // although the server sent "0".
        assertEquals(listOf("MAR 1  ·  MOT 3", "OLI 2  ·  VIC 0", "RSP   ·  UPN ", "CAN 1  ·  MEX 1"),
            Host.teams.map { Host.text(view, it) })
        assertEquals(listOf("En juego", "Final", "Programado", "Final"), Host.statuses.map { Host.text(view, it).substringBefore(" · ") })
        assertEquals(0xffc7f54b.toInt(), view.findViewById<TextView>(R.id.widget_status_1).currentTextColor)
        // The unserved copa line stays in the stored snapshot but is now marked offline.
        assertEquals(true, ScoreWidget.read(Host.context).getJSONArray("lines").getJSONObject(3).getBoolean("offline"))
        assertTrue(Host.text(view, R.id.widget_updated).startsWith("Copia guardada · "))
    }

    @Test
    fun parseEventsReadsEitherSideOrderAthletesAndScoreObjects() {
        // Event 7 lists away first, names athletes instead of teams, and gives one score as an
        // object and one as a number; event 8 has a single competitor and yields no line.
        val lines = ScoreWidget.parseEvents(Host.scoreboard(
            """{"id":"7","status":{"type":{"state":"in"}},"competitions":[{"competitors":[
                {"homeAway":"away","athlete":{"displayName":"Nadal"},"score":{"displayValue":"6","value":6}},
                {"homeAway":"home","athlete":{"shortDisplayName":"Alcaraz"},"score":3}]}]}""",
            """{"id":"8","competitions":[{"competitors":[{"team":{"abbreviation":"SOLO"}}]}]}""",
        ), "atp", 5L, false)
        assertEquals(1, lines.size)
        val line = lines[0]
        // Alcaraz comes from shortDisplayName, and Nadal's score is the object's displayValue.
        assertEquals(listOf("Alcaraz", "Nadal", "3", "6", "En juego", "atp:7"),
            listOf(line["home"], line["away"], line["homeScore"], line["awayScore"], line["status"], "${line["leagueId"]}:${line["eventId"]}"))
        assertEquals(true, line.getBoolean("live"))
    }

    @Test
    fun orderedPutsFavouritesThenFollowedTeamsThenLiveAndKeepsFourUniqueLines() {
        fun line(id: String, live: Boolean = false, vararg teams: String) = JSONObject()
            .put("leagueId", "hon.1").put("eventId", id).put("live", live).put("teamIds", JSONArray(teams))
        val config = JSONObject("""{"favorites":["hon.1:5"],
            "teams":[{"leagueId":"hon.1","teamId":"OLI"},{"leagueId":"hon.1","teamId":"MOT"},{"leagueId":"copa","teamId":"RSP"}]}""")
        val ordered = ScoreWidget.ordered(listOf(
            line("1"), line("2", false, "OLI", "MOT"), line("3", true), line("3", false, "OLI"), line("4", false, "RSP"), line("5"),
        ), config)
        assertEquals(listOf("5", "2", "3", "1"), (0 until ordered.length()).map { ordered.getJSONObject(it).getString("eventId") })
    }
}
