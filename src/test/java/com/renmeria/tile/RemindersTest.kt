package com.renmeria.tile

import android.Manifest
import android.app.AlarmManager
import android.app.Notification
import android.app.NotificationManager
import android.content.Context
import com.renmeria.tile.stubs.Screen
import com.renmeria.tile.stubs.TileDevice
import java.util.Calendar
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** Jobs 7 and 8: the page's reminders and focus state as phone notifications. */
@RunWith(RobolectricTestRunner::class)
class RemindersTest {
    private val ctx = RuntimeEnvironment.getApplication()
    private val tile = TileDevice("127.0.0.1").start()
    private val alarms = shadowOf(ctx.getSystemService(AlarmManager::class.java))
    private val notes = shadowOf(ctx.getSystemService(NotificationManager::class.java))
    private lateinit var activity: MainActivity

    @After fun stop() = tile.stop()

    /** The page's TileApp bridge, once the app has found the stand-in and loaded its page. */
    private fun bridge(): MainActivity.AppBridge {
        // A saved host lets the activity find the device straight away. Screen.page then waits
        // until its page is loaded, so the JavaScript interface exists.
        ctx.getSharedPreferences("tile", Context.MODE_PRIVATE).edit().putString("host", "127.0.0.1").apply()
        activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        Screen.page(activity)
        return shadowOf(Screen.web(activity)).getJavascriptInterface("TileApp") as MainActivity.AppBridge
    }

    /**
     * Every reminder built here is set for 7:30, and only id, name and on vary.
     */
    private fun reminder(id: Int, name: String, on: Int) =
        "{\"id\":$id,\"name\":\"$name\",\"hour\":7,\"min\":30,\"on\":$on}"

    @Test
    fun reminderIsScheduledGoesOffAndIsDismissed() {
        val page = bridge()
        // Only the reminder that is on gets an alarm. Syncing also copies the current host into
        // the alarm preferences.
        page.syncReminders("[${reminder(1, "Stretch", 1)},${reminder(2, "Water", 0)}]")
        Screen.settle()
        assertEquals("127.0.0.1", ctx.getSharedPreferences("tile_alarms", Context.MODE_PRIVATE).getString("host", null))
        assertEquals(1, alarms.scheduledAlarms.size)
        val asked = shadowOf(activity).lastRequestedPermission
        assertArrayEquals(arrayOf(Manifest.permission.POST_NOTIFICATIONS), asked.requestedPermissions)
        page.syncReminders("[${reminder(1, "Stretch", 1)}]")
        Screen.settle()
        // Syncing again with a reminder on must not ask for the notification permission a second
        // time.
        assertSame(asked, shadowOf(activity).lastRequestedPermission)   // asked once only

        // Firing the alarm delivers its intent to TileAlarms.Receiver, which posts the
        // notification.
        alarms.fireAlarm(alarms.scheduledAlarms.single())
        Screen.settle()
        val note = notes.allNotifications.single()
        assertEquals("Stretch", note.extras.getString(Notification.EXTRA_TITLE))
        assertNotNull(note.fullScreenIntent)
        assertEquals("Dismiss", note.actions.single().title)
        // The count stays at one because the reschedule reuses the same PendingIntent instead of
        // adding a new one.
        assertEquals(1, alarms.scheduledAlarms.size)             // again on its next day
        page.reminderDismissed()
        assertTrue(notes.allNotifications.isEmpty())
    }

    @Test
    fun noPromptWhileEveryReminderIsOffAndBadJsonChangesNothing() {
        val page = bridge()
        page.syncReminders("[${reminder(1, "Stretch", 0)}]")
        Screen.settle()
        // While every reminder is off, the permission is never requested and no alarm exists.
        assertNull(shadowOf(activity).lastRequestedPermission)
        assertTrue(alarms.scheduledAlarms.isEmpty())
        page.syncReminders("[${reminder(1, "Stretch", 1)},${reminder(2, "Water", 1)}]")
        assertEquals(2, alarms.scheduledAlarms.size)
        // Invalid JSON returns early, so both alarms stay.
        page.syncReminders("not json")
        assertEquals(2, alarms.scheduledAlarms.size)
        // Id 1 is cancelled because it was in the old list, and id 2 because it is now off.
        page.syncReminders("[${reminder(2, "Water", 0)}]")      // 1 removed, 2 turned off
        assertTrue(alarms.scheduledAlarms.isEmpty())
    }

    @Test
    fun focusStateShowsAnOngoingNotificationUntilItEnds() {
        val page = bridge()
        page.focusState("{\"on\":1,\"name\":\"Deep work\"}")
        val note = notes.allNotifications.single()
        assertEquals("Deep work", note.extras.getString(Notification.EXTRA_TEXT))
        assertTrue(note.flags and Notification.FLAG_ONGOING_EVENT != 0)
        // A malformed state leaves the ongoing focus notification in place.
        page.focusState("{oops")
        assertEquals(1, notes.allNotifications.size)
        page.focusState("{\"on\":0}")
        assertTrue(notes.allNotifications.isEmpty())
    }

    @Test
    fun nextTimeIsTodayUntilItHasPassedThenTomorrow() {
        val now = Calendar.getInstance().apply { set(2026, 11, 25, 7, 30, 0); set(Calendar.MILLISECOND, 0) }
        // At exactly 7:30:00.000, 7:31 is a minute ahead. 7:30 is not after now, so it rolls to
        // the next day.
        assertEquals(now.timeInMillis + 60_000, TileAlarms.nextTime(7, 31, now.timeInMillis))
        assertEquals(now.timeInMillis + 86_400_000, TileAlarms.nextTime(7, 30, now.timeInMillis))
    }
}
