package com.veldador.da1z_scores

import android.app.job.JobParameters
import android.appwidget.AppWidgetManager
import android.content.Context
import android.view.View
import android.widget.TextView
import io.flutter.plugin.common.MethodChannel
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone
import org.json.JSONObject
import org.mockito.Mockito.mock
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowJobService

/** What the launcher, the JobScheduler and the Flutter app do around the widget, for the tests and ScoresExample. */
object Host {
    val context: Context get() = RuntimeEnvironment.getApplication()
    val teams = intArrayOf(R.id.widget_teams_1, R.id.widget_teams_2, R.id.widget_teams_3, R.id.widget_teams_4)
    val statuses = intArrayOf(R.id.widget_status_1, R.id.widget_status_2, R.id.widget_status_3, R.id.widget_status_4)

    /** The launcher places one widget; the returned view is the one its RemoteViews are applied to. */
    fun place(): View {
        val launcher = shadowOf(AppWidgetManager.getInstance(context))
        return launcher.getViewFor(launcher.createWidget(ScoreWidget::class.java, R.layout.score_widget))
    }

    fun start(): MainActivity = Robolectric.buildActivity(MainActivity::class.java).setup().get()

    /** The Flutter app's call on the widget channel: the success value, "error:CODE" or "notImplemented". */
    fun call(activity: MainActivity, method: String, arguments: Any? = null): Any? {
        var answer: Any? = null
        MethodChannel(activity.flutterEngine.dartExecutor.binaryMessenger, "com.veldador.scores/widget")
            .invokeMethod(method, arguments, object : MethodChannel.Result {
                override fun success(result: Any?) { answer = result }
                override fun error(errorCode: String, errorMessage: String?, errorDetails: Any?) { answer = "error:$errorCode" }
                override fun notImplemented() { answer = "notImplemented" }
            })
        return answer
    }

    fun publish(activity: MainActivity, payload: String) = call(activity, "publish", mapOf("payload" to payload))

    /** The date the job asks the scoreboard for. */
    fun today(): String = SimpleDateFormat("yyyyMMdd", Locale.US)
        .apply { timeZone = TimeZone.getTimeZone("America/Tegucigalpa") }.format(Date())

    /** The JobScheduler starts the refresh job; this waits until the job says it is finished. */
    fun runJob() {
        val job = Robolectric.setupService(ScoreWidgetJob::class.java)
        job.onStartJob(mock(JobParameters::class.java))
        val deadline = System.currentTimeMillis() + 30_000
        while (!Shadow.extract<ShadowJobService>(job).isJobFinished && System.currentTimeMillis() < deadline) {
            Thread.sleep(20)
        }
    }

    fun text(view: View, id: Int) = view.findViewById<TextView>(id).text.toString()

    /** Each visible row as "teams | status". */
    fun rows(view: View) = (0 until 4).filter { (view.findViewById<View>(teams[it]).parent as View).visibility == View.VISIBLE }
        .map { "${text(view, teams[it])} | ${text(view, statuses[it])}" }

    fun scoreboard(vararg events: String) = JSONObject("""{"events":[${events.joinToString(",")}]}""")

    /** One event in the scoreboard's shape: home team first, scores as text. */
    fun event(id: String, state: String, home: String, away: String, homeScore: String = "", awayScore: String = "") =
        """{"id":"$id","competitions":[{"status":{"type":{"state":"$state"}},"competitors":[
            {"homeAway":"home","team":{"id":"$home","abbreviation":"$home"},"score":"$homeScore"},
            {"homeAway":"away","team":{"id":"$away","abbreviation":"$away"},"score":"$awayScore"}]}]}"""
}
