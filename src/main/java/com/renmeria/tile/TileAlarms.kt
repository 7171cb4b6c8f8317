/*
 * Turns the Tile page's reminders and focus state into phone notifications.
 *
 * Reminders, as the page's TileApp.syncReminders sends them, each going off daily at hour:min:
 *   [{"id":1,"name":"Stretch","hour":7,"min":30,"on":1}, ...]
 * Focus state, as TileApp.focusState sends it:
 *   {"on":1,"name":"Deep work"}
 */
package com.renmeria.tile

import android.app.AlarmManager
import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build
import org.json.JSONArray
import org.json.JSONObject
import java.util.Calendar

/**
 * Keeps its state in the "tile_alarms" preferences: the last reminder JSON, the last focus JSON
 * and the Tile host. Each reminder's alarm is a broadcast PendingIntent that is told apart by its
 * id, which serves as both the request code and the data URI. All reminders share one notification
 * slot, and focus has its own.
 */
object TileAlarms {
    private const val PREFS = "tile_alarms"
    private const val ACTION_FIRE = "com.renmeria.tile.REMINDER"
    private const val ACTION_DISMISS = "com.renmeria.tile.DISMISS"
    private const val REMINDER_CHANNEL = "reminders"
    private const val FOCUS_CHANNEL = "focus"
    /**
     * All reminders post under this one id. A reminder that goes off while another is showing
     * replaces it, and Dismiss clears whichever one is showing.
     */
    private const val REMINDER_ID = 1
    private const val FOCUS_ID = 2

    private fun prefs(ctx: Context) = ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE)

    fun saveHost(ctx: Context, host: String) {
        prefs(ctx).edit().putString("host", host).apply()
    }

    /** Bad JSON leaves the saved reminders and their alarms as they were. */
    fun saveReminders(ctx: Context, json: String, host: String?) {
        // The input is parsed before anything is written. An unparsable string returns here and
        // leaves the preferences and all alarms untouched.
        val list = runCatching { JSONArray(json) }.getOrNull() ?: return
        // The previous list is read before it is overwritten, so that alarms for ids dropped from
        // the new list can still be cancelled. An unreadable stored value counts as an empty list.
        val old = runCatching { JSONArray(prefs(ctx).getString("reminders", "[]")) }.getOrDefault(JSONArray())
        // The inner apply is Kotlin's scope function on the editor, and the outer one writes the
        // preferences. A null host keeps whatever host was saved before.
        prefs(ctx).edit().putString("reminders", json).apply { if (host != null) putString("host", host) }.apply()
        // Every old id is cancelled, including ids still present, and ids that are on get
        // scheduled again below. Example: old ids [1, 2] and new [{id 2, on 0}] cancel 1 and 2
        // here. The second cancel of 2 below finds nothing and returns.
        for (i in 0 until old.length()) old.optJSONObject(i)?.let { cancel(ctx, it.optInt("id")) }
        for (i in 0 until list.length()) {
            val r = list.optJSONObject(i) ?: continue
            // optInt gives 0 for a missing key, so an entry without "on" counts as off and one
            // without "id" uses id 0.
            if (r.optInt("on") == 1) schedule(ctx, r.optInt("id"), r.optString("name"), r.optInt("hour"), r.optInt("min"))
            else cancel(ctx, r.optInt("id"))
        }
    }

    fun updateFocus(ctx: Context, json: String, host: String?) {
        // Bad JSON returns before saving and leaves any focus notification as it is.
        val focus = runCatching { JSONObject(json) }.getOrNull() ?: return
        prefs(ctx).edit().putString("focus", json).apply { if (host != null) putString("host", host) }.apply()
        val nm = ctx.getSystemService(NotificationManager::class.java)
        if (focus.optInt("on") != 1) { nm.cancel(FOCUS_ID); return }
        // Creating the channel on every call is harmless, because an existing channel with this id
        // is kept.
        nm.createNotificationChannel(NotificationChannel(FOCUS_CHANNEL, "Focus", NotificationManager.IMPORTANCE_LOW))
        // Ongoing, so the user cannot swipe it away. It goes only when a later state without on =
        // 1 cancels it.
        nm.notify(FOCUS_ID, Notification.Builder(ctx, FOCUS_CHANNEL)
            .setSmallIcon(R.drawable.tile_logo)
            .setContentTitle("Focus on")
            .setContentText(focus.optString("name"))
            .setContentIntent(openApp(ctx))
            .setOngoing(true)
            .build())
    }

    fun cancelReminderNotification(ctx: Context) {
        ctx.getSystemService(NotificationManager::class.java).cancel(REMINDER_ID)
    }

    /** The next time hour:min comes after now: today, or tomorrow once it has passed. */
    internal fun nextTime(hour: Int, min: Int, now: Long): Long = Calendar.getInstance().run {
        // The calendar keeps now's date and default time zone, and only the time-of-day fields are
        // replaced.
        timeInMillis = now
        set(Calendar.HOUR_OF_DAY, hour); set(Calendar.MINUTE, min)
        set(Calendar.SECOND, 0); set(Calendar.MILLISECOND, 0)
        // The comparison is <=, so a time exactly equal to now moves to tomorrow. At now =
        // 7:30:00.000, (7, 31) gives now + 60,000 ms, while (7, 30) rolls one day.
        if (timeInMillis <= now) add(Calendar.DAY_OF_MONTH, 1)
        timeInMillis
    }

    /**
     * The action, the data URI and the component make each reminder's intent unique. Extras do not
     * take part in matching, so cancel can rebuild the intent without them and still find it. The
     * result is null only when FLAG_NO_CREATE finds no existing one.
     */
    private fun alarmIntent(ctx: Context, id: Int, extras: Intent.() -> Unit, flags: Int): PendingIntent? =
        PendingIntent.getBroadcast(ctx, id, Intent(ctx, Receiver::class.java).setAction(ACTION_FIRE)
            .setData(Uri.parse("tile://reminder/$id")).apply(extras), flags or PendingIntent.FLAG_IMMUTABLE)

    private fun schedule(ctx: Context, id: Int, name: String, hour: Int, min: Int) {
        // FLAG_UPDATE_CURRENT swaps the extras on an existing PendingIntent, so a renamed or
        // retimed reminder fires with its new values. The !! holds because this flag always
        // returns an intent.
        val pi = alarmIntent(ctx, id, {
            putExtra("id", id); putExtra("name", name); putExtra("hour", hour); putExtra("min", min)
        }, PendingIntent.FLAG_UPDATE_CURRENT)!!
        val am = ctx.getSystemService(AlarmManager::class.java)
        // A one-shot alarm. The daily repeat comes from Receiver scheduling it again each time it
        // fires.
        val at = nextTime(hour, min, System.currentTimeMillis())
        // Exact alarms where the API allows them, else inexact.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S || am.canScheduleExactAlarms())
            am.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, at, pi)
        else am.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, at, pi)
    }

    private fun cancel(ctx: Context, id: Int) {
        // FLAG_NO_CREATE means cancelling an id that never had an alarm creates nothing and just
        // returns.
        val pi = alarmIntent(ctx, id, {}, PendingIntent.FLAG_NO_CREATE) ?: return
        ctx.getSystemService(AlarmManager::class.java).cancel(pi)
        // Cancelling the PendingIntent itself as well makes later FLAG_NO_CREATE lookups for this
        // id return null.
        pi.cancel()
    }

    /**
     * Request code 0 is shared, so both the content intent and the full-screen intent resolve to
     * this same PendingIntent.
     */
    private fun openApp(ctx: Context): PendingIntent = PendingIntent.getActivity(ctx, 0,
        Intent(ctx, MainActivity::class.java).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK),
        PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE)

    /** Posts a reminder when its alarm goes off and schedules its next day; Dismiss cancels it. */
    class Receiver : BroadcastReceiver() {
        // Alarms and the Dismiss action both arrive here, and the action tells them apart. Any
        // other intent without a "name" extra is ignored.
        override fun onReceive(ctx: Context, intent: Intent) {
            if (intent.action == ACTION_DISMISS) { cancelReminderNotification(ctx); return }
            val name = intent.getStringExtra("name") ?: return
            val nm = ctx.getSystemService(NotificationManager::class.java)
            // High importance together with the alarm category and the full-screen intent lets the
            // reminder show over the lock screen.
            nm.createNotificationChannel(NotificationChannel(REMINDER_CHANNEL, "Reminders", NotificationManager.IMPORTANCE_HIGH))
            // Its action differs from the reminder alarms, so request code 0 cannot collide with a
            // reminder whose id is 0.
            val dismiss = PendingIntent.getBroadcast(ctx, 0,
                Intent(ctx, Receiver::class.java).setAction(ACTION_DISMISS), PendingIntent.FLAG_IMMUTABLE)
            nm.notify(REMINDER_ID, Notification.Builder(ctx, REMINDER_CHANNEL)
                .setSmallIcon(R.drawable.tile_logo)
                .setContentTitle(name)
                .setContentText("Tile reminder")
                .setCategory(Notification.CATEGORY_ALARM)
                .setContentIntent(openApp(ctx))
                .setFullScreenIntent(openApp(ctx), true)
                .addAction(Notification.Action.Builder(null, "Dismiss", dismiss).build())
                .setAutoCancel(true)
                .build())
            // The next time is computed from the current time, which is at or after hour:min when
            // the alarm fires, so it lands on the following day. Missing extras fall back to id 0
            // at 00:00.
            schedule(ctx, intent.getIntExtra("id", 0), name, intent.getIntExtra("hour", 0), intent.getIntExtra("min", 0))
        }
    }
}
