/*
 * Checks the widget's life with the launcher, the JobScheduler and the app's channel. Placing it
 * shows an empty state and schedules one refresh job. A second update keeps that job, a click
 * opens the app, and removing the last widget cancels the job. The channel answers supported,
 * publish and pin, and a rejected publish leaves the stored snapshot as it was.
 */
package com.veldador.da1z_scores

import android.app.job.JobInfo
import android.app.job.JobScheduler
import android.appwidget.AppWidgetManager
import android.view.View
import android.widget.TextView
import com.veldador.da1z_scores.Host.call
import com.veldador.da1z_scores.Host.context
import com.veldador.da1z_scores.Host.publish
import com.veldador.da1z_scores.Host.text
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class ScoreWidgetTest {
    private val scheduler get() = context.getSystemService(JobScheduler::class.java)

    @Test
    fun placingShowsTheEmptyStateSchedulesOnceAndOpensTheApp() {
        val view = Host.place()
        assertEquals("Copia guardada · sin datos · Abrir DA1Z", text(view, R.id.widget_updated))
        assertEquals(View.VISIBLE, view.findViewById<View>(R.id.widget_empty).visibility)
        assertEquals(listOf<String>(), Host.rows(view))
        // The refresh job repeats every 30 minutes, on any network, and survives reboots.
        val job = scheduler.getPendingJob(ScoreWidget.JOB_ID)!!
        assertEquals(30 * 60 * 1000L, job.intervalMillis)
        assertEquals(JobInfo.NETWORK_TYPE_ANY, job.networkType)
        assertEquals(true, job.isPersisted)
        // A second update with no widget ids must leave the very same pending JobInfo, so
        // scheduling happens only once.
        ScoreWidget().onUpdate(context, AppWidgetManager.getInstance(context), intArrayOf())
        assertSame(job, scheduler.getPendingJob(ScoreWidget.JOB_ID))
        view.findViewById<View>(R.id.widget_root).performClick()
        assertEquals(MainActivity::class.java.name, shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity.component?.className)
    }

    @Test
    fun removingTheLastWidgetCancelsTheJob() {
        Host.place()
        // onDisabled is what the launcher sends when the last widget goes.
        ScoreWidget().onDisabled(context)
        assertNull(scheduler.getPendingJob(ScoreWidget.JOB_ID))
    }

    @Test
    fun channelSaysSupportedAndNotImplemented() {
        val activity = Host.start()
        assertEquals(true, call(activity, "supported"))
        // "refresh" has no handler on the channel, so the app sees notImplemented.
        assertEquals("notImplemented", call(activity, "refresh"))
    }

    @Test
    fun publishStoresShowsAndKeepsItOnABadPayload() {
        val view = Host.place()
        // Clears the job that placing scheduled, so the check after publish shows that publish
        // schedules it again.
        scheduler.cancelAll()
        val activity = Host.start()
        val now = System.currentTimeMillis()
        assertEquals(true, publish(activity, """{"leagues":["hon.1"],"offline":false,"updatedAt":$now,"lines":[
            {"home":"ESPN+ Olimpia","away":"Motagua","homeScore":"1","awayScore":"0","status":"Primer tiempo","live":true,"updatedAt":$now,"offline":false},
            {"home":"Marathón","away":"Real España","homeScore":"2","awayScore":"2","status":"Final"}]}"""))
        val rows = Host.rows(view)
        assertEquals(2, rows.size)
        // The "ESPN+ " prefix is dropped from the home name.
        assertEquals("Olimpia 1  ·  Motagua 0", text(view, R.id.widget_teams_1))
        // The second line has no updatedAt, so its status ends in "sin hora".
        assertTrue(rows[0].contains("| En juego · ") && rows[1].endsWith("| Final · sin hora"))
        assertEquals(0xffc7f54b.toInt(), view.findViewById<TextView>(R.id.widget_status_1).currentTextColor)
        assertEquals(0xffa4adb8.toInt(), view.findViewById<TextView>(R.id.widget_status_2).currentTextColor)
        // "Consulta" heads the footer when the snapshot is not offline.
        assertTrue(text(view, R.id.widget_updated).startsWith("Consulta · "))
        assertEquals(View.GONE, view.findViewById<View>(R.id.widget_empty).visibility)
        assertTrue(scheduler.getPendingJob(ScoreWidget.JOB_ID) != null)

        val stored = ScoreWidget.read(context).toString()
        // Malformed JSON, and valid JSON over 64 KiB of UTF-8 though under 64 Ki characters.
        for (bad in listOf("{", """{"lines":[{"home":"${"é".repeat(33_000)}"}]}""")) {
            // Both bad payloads come back as the WIDGET error code, and the stored snapshot stays
            // as it was.
            assertEquals("error:WIDGET", publish(activity, bad))
        }
        assertEquals(stored, ScoreWidget.read(context).toString())
    }

    @Test
    fun pinAsksTheLauncherOnlyWhereItCanPin() {
        val activity = Host.start()
        // Robolectric's launcher starts without pin support, so pin reports false until the shadow
        // allows it.
        assertEquals(false, call(activity, "pin"))
        shadowOf(AppWidgetManager.getInstance(context)).setRequestPinAppWidgetSupported(true)
        assertEquals(true, call(activity, "pin"))
    }
}
