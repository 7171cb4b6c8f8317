/*
 * Checks MainActivity's first-run welcome under Robolectric. Tapping that the Tile is already set
 * up must lead to the search screen and store "welcomed" in the "tile" preferences, so a later
 * launch skips the welcome. Back closes the app from the welcome, but from setup it returns to the
 * search screen.
 */
package com.renmeria.tile

import android.content.Context
import com.renmeria.tile.stubs.Screen
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class WelcomeTest {
    /**
     * Settling the main looper lets work posted during setup land before the screen is read.
     */
    private fun launch() = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        .also { Screen.settle() }

    @Test
    fun firstLaunchWelcomesOnceThenSearches() {
        val a = launch()
        assertTrue(Screen.texts(a).containsAll(
            listOf("Welcome to Tile", "Set up a Tile", "My Tile is already set up")))
        Screen.tap(a, "My Tile is already set up")
        assertTrue(Screen.texts(a).contains("Looking for your Tile…"))
        val prefs = RuntimeEnvironment.getApplication().getSharedPreferences("tile", Context.MODE_PRIVATE)
        assertTrue(prefs.getBoolean("welcomed", false))
        // A fresh activity in the same test reads the stored flag, so the welcome must not show
        // again.
        assertFalse(Screen.texts(launch()).contains("Welcome to Tile"))
    }

    @Test
    fun backLeavesSetupForSearchAndClosesFromWelcome() {
        val a = launch()
        a.onBackPressed()
        assertTrue(a.isFinishing)
        val b = launch()
        Screen.tap(b, "Set up a Tile")          // Robolectric's phone has no BLE: "No Bluetooth"
        assertTrue(Screen.texts(b).contains("No Bluetooth"))
        b.onBackPressed()
        assertFalse(b.isFinishing)
        assertTrue(Screen.texts(b).contains("Looking for your Tile…"))
    }
}
