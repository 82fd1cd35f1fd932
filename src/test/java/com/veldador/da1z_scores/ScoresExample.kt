/*
 * Runs the widget through three steps and prints its rows and footer after each. It is placed
 * empty, then gets a published snapshot, then a refresh job served only for hon.1, so the
 * uefa.champions line can come only from the snapshot.
 */
package com.veldador.da1z_scores

import android.view.View
import com.veldador.da1z_scores.Host.event
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/**
 * The start (`mvn test -Dtest=ScoresExample`): Robolectric hosts the widget while this plays the
 * launcher, the Flutter app and the JobScheduler, and prints what the widget shows after each step.
 */
@RunWith(RobolectricTestRunner::class)
class ScoresExample {
    @Test
    fun run() {
        val activity = Host.start()
        val view = Host.place()
        show("Widget placed", view)
        // Marks hon.1 event 2 (MAR–RSP) as a favourite and follows OLI, so both should rank high
        // after the refresh.
        Host.publish(activity, """{"leagues":["hon.1","uefa.champions"],"favorites":["hon.1:2"],
            "teams":[{"leagueId":"hon.1","teamId":"OLI"}],"offline":false,"updatedAt":${System.currentTimeMillis()},
            "lines":[{"home":"RMA","away":"BAY","homeScore":"2","awayScore":"1","status":"Final","leagueId":"uefa.champions","eventId":"40"}]}""")
        show("Snapshot published by the app", view)
        ScoreboardServer().use { server ->
            server.put("hon.1", Host.today(), Host.scoreboard(
                event("1", "in", "OLI", "MOT", "1", "0"),
                event("2", "pre", "MAR", "RSP"),
                event("3", "post", "VIC", "UPN", "2", "2"),
            ))
            Host.runJob()
        }
        show("Refresh job ran (hon.1 served today, uefa.champions not served)", view)
    }

    /**
     * Prints "(no rows)" when no row is visible, then the footer line.
     */
    private fun show(step: String, view: View) {
        println("== $step")
        Host.rows(view).ifEmpty { listOf("(no rows)") }.forEach { println("   $it") }
        println("   ${Host.text(view, R.id.widget_updated)}")
    }
}
