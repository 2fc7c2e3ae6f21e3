/*
 * Checks the device history and light structure stores directly, with no screen involved. Both
 * stores keep JSON in SharedPreferences, and building a second store checks what survives a
 * reload. Some tests write the preferences by hand to show how rows that are blank, repeated or
 * incomplete are read back.
 */
package com.belnefen.lightcontrol.devices

import android.content.Context
import androidx.test.core.app.ApplicationProvider
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The rules the device screens rest on: this phone's device history and the light structures. */
@RunWith(RobolectricTestRunner::class)
class DeviceStoreRulesTest {
    private val context = ApplicationProvider.getApplicationContext<Context>()

    @Test
    fun reconnectingMovesADeviceFirstKeepsItsNameAndItsA3Proof() {
        val store = DeviceLocalStore(context)
        // A was verified through A3 on its first connect; the reconnect below does not pass that
        // flag.
        store.connected("A", "Luma-A", "lumaband", verifiedA3 = true)
        store.connected("B", "Luma-B", "lumaband")
        // Reconnecting under a new name and profile keeps the first name but takes the new
        // profile.
        store.connected("A", "LEDnetWF-renamed", "ledble")
        val first = store.records.value.first()
        // The reconnected A moves ahead of B.
        assertEquals(listOf("A", "B"), store.records.value.map { it.address })
        assertEquals("Luma-A", first.name)
        assertEquals("ledble", first.profileKey)
        assertTrue(first.verifiedA3)
        // A fresh store reads the same history back from disk.
        assertEquals(store.records.value, DeviceLocalStore(context).records.value)
    }

    @Test
    fun theHistoryKeepsTheNewestHundred() {
        val store = DeviceLocalStore(context)
        // D0 to D100 make 101 connects; the newest, D100, comes first and the oldest, D0, is
        // dropped.
        repeat(101) { store.connected("D$it", "Luma-$it", "lumaband") }
        assertEquals(100, store.records.value.size)
        assertEquals("D100", store.records.value.first().address)
        assertFalse(store.records.value.any { it.address == "D0" })
    }

    @Test
    fun aRenameIsTrimmedAndCutAndABlankOneIsRefused() {
        val store = DeviceLocalStore(context)
        store.connected("A", "Luma-A", "lumaband")
        // A name made only of spaces is refused.
        assertThrows(IllegalArgumentException::class.java) { store.rename("A", "   ") }
        // Forty characters padded with spaces are trimmed and then cut to 32.
        store.rename("A", "  " + "灯".repeat(40) + "  ")
        val record = store.records.value.single()
        assertEquals("灯".repeat(32), record.name)
        assertTrue(record.customName)
        store.remove("A")
        assertTrue(DeviceLocalStore(context).records.value.isEmpty())
    }

    @Test
    fun storedHistorySkipsBlankAndRepeatedAddressesAndDropsAllWhenUnreadable() {
        // Writes the store's own preferences file and "records" key, to test how it parses stored
        // rows.
        val prefs = context.getSharedPreferences("belnefen_device_history_v2", Context.MODE_PRIVATE)
        fun row(address: String, name: String) =
            JSONObject().put("address", address).put("name", name).put("profile", "lumaband").put("connectedAt", 1L)
        // The blank-address row is skipped and, of the two A rows, only the first is kept.
        prefs.edit().putString("records", JSONArray().put(row("", "blank")).put(row("A", "first")).put(row("A", "second")).toString()).commit()
        assertEquals(listOf("first"), DeviceLocalStore(context).records.value.map { it.name })
        // A row with no name or profile makes the whole stored list unreadable, so nothing is
        // loaded.
        prefs.edit().putString("records", JSONArray().put(row("A", "first")).put(JSONObject().put("address", "B")).toString()).commit()
        assertTrue(DeviceLocalStore(context).records.value.isEmpty())
    }

    @Test
    fun aStructureIsCheckedBeforeItIsSavedAndReadBackPending() {
        val store = LightStructureStore(context)
        val config = LightStructureConfig("A", "Luma-A", "multi", 24, "ring", "2026-01-01T00:00:00Z")
        // Refused cases: a blank address, an unknown mode, 0 or 301 LEDs, and an unknown layout.
        // The counts of 24 and 1 used elsewhere are accepted.
        listOf(config.copy(address = " "), config.copy(mode = "many"), config.copy(ledCount = 0), config.copy(ledCount = 301), config.copy(layout = "star"))
            .forEach { bad -> assertThrows(IllegalArgumentException::class.java) { store.save(bad, "owner") } }
        // None of the refused configs left anything behind.
        assertNull(store.read("A"))
        store.save(config, "owner")
        assertEquals(config, store.read("A"))
        // The "ring" layout reads back with the title 环形.
        assertEquals("环形", store.read("A")!!.layoutTitle)
    }

    @Test
    fun onlyTheSameSaveAndOwnerClearTheStructuresPendingFlag() {
        val store = LightStructureStore(context)
        val prefs = context.getSharedPreferences("belnefen_light_structures", Context.MODE_PRIVATE)
        // Reads the pending flag straight from the stored JSON for "A".
        fun pending() = JSONObject(prefs.getString("A", null)!!).getBoolean("pending")
        val config = LightStructureConfig("A", "Luma-A", "single", 1, "linear", "t1")
        store.save(config, "owner")
        store.acknowledge(config, "someone else")
        // Neither a different owner nor a different updatedAt clears the flag.
        store.acknowledge(config.copy(updatedAt = "t0"), "owner")
        assertTrue(pending())
        store.acknowledge(config, "owner")
        assertFalse(pending())
        // An entry without the expected fields reads back as null.
        prefs.edit().putString("A", JSONObject().put("name", "x").toString()).commit()
        assertNull(store.read("A"))
    }
}
