/*
 * Runs the party-room repository against a local Backend as two signed-in users, a host and a
 * guest. Each test checks both the successful results and the failure codes the repository
 * returns. Each test builds a new Backend in up and stops it in down. Results are unpacked with
 * data(), payload() and code(): the first two cast to Success and throw on a failure, while code()
 * returns the error code of a Failure and null on a success, so a result of the wrong kind fails
 * the assertion.
 */
package com.belnefen.lightcontrol.data.party

import com.belnefen.lightcontrol.network.ApiResult
import com.belnefen.lightcontrol.stubs.Backend
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class PartyRoomsTest {
    /**
     * Assigned in up before every test, so it never holds the Backend of an earlier test.
     */
    private lateinit var backend: Backend
    /**
     * The ids "host1" and "guest1" are reused below as block targets and as the owner passed to
     * PartyReceipts.blocks.
     */
    private val host = PartyUser("host1")
    private val guest = PartyUser("guest1")

    @Before fun up() { backend = Backend().start() }
    @After fun down() = backend.stop()

    /**
     * Every room is created by the host with the same password "2468", which the private-room test
     * joins with; only the title and the private flag vary.
     */
    private fun create(title: String, private: Boolean = false) =
        host.repository.createRoom(title, "", private, "2468", 10, "", false, true, "房主")

    @Test
    fun createsRoomsWithinTheQuotaAndRefusesTheNext() {
        // Three creations succeed, so the refusal on the next line marks a quota of three rooms.
        repeat(3) { assertTrue(create("派对 $it") is ApiResult.Success) }
        // The fourth room is refused with a failure code rather than an exception.
        assertEquals("party_quota_exceeded", create("第四间").code())
        // Once three rooms exist, the reported quota has 0 left.
        assertEquals(0, PartyReceipts.quota(host.repository.roomQuota().payload()).remaining)
    }

    @Test
    fun joinsAPrivateRoomOnlyWithItsPassword() {
        val id = create("私密", private = true).data().getString("id")
        // A wrong password is refused before the right one is tried.
        assertEquals("invalid_password", guest.repository.join(id, "来宾", "0000").code())
        val joined = guest.repository.join(id, "来宾", "2468").data()
        // The join result counts both the host and the guest, giving 2.
        assertEquals(2, joined.getInt("persons"))
        val members = host.repository.room(id).data().getJSONArray("members")
        // The guest's chosen name appears at index 1 of the room's member list.
        assertEquals("来宾", members.getJSONObject(1).getString("name"))
    }

    @Test
    fun reportsAndBlocksAMemberThenUnblocks() {
        val id = create("公开").data().getString("id")
        // A public room is joined with a null password; data() throws if the join failed.
        guest.repository.join(id, "来宾", null).data()
        assertTrue(host.repository.report(id, "骚扰", "刷屏") is ApiResult.Success)
        // single() also requires exactly one report to be listed.
        assertEquals(id, PartyReceipts.reports(host.repository.reports().payload()).single().roomId)
        // Blocking the guest returns the ids of the affected rooms, here only this room.
        assertEquals(listOf(id), PartyReceipts.blockedResult(host.repository.setBlocked("guest1", true).data(), "guest1", true).toList())
        assertEquals("guest1", PartyReceipts.blocks(host.repository.blocks().payload(), "host1").single().id)
        assertEquals("blocked", guest.repository.join(id, "来宾", null).code())
        // The host cannot block itself.
        assertEquals("invalid_target", host.repository.setBlocked("host1", true).code())
        assertTrue(host.repository.setBlocked("guest1", false) is ApiResult.Success)
        // After unblocking, the same join that was refused now succeeds.
        assertTrue(guest.repository.join(id, "来宾", null) is ApiResult.Success)
    }

    @Test
    fun theHostTurnsLightFollowOff() {
        val id = create("跟随").data().getString("id")
        // Only allowLightFollow is changed, and the room read back must show it off.
        assertTrue(host.repository.updateRoomSettings(id, "跟随", false, null, 10, "", allowLightFollow = false) is ApiResult.Success)
        assertFalse(host.repository.room(id).data().getBoolean("allowLightFollow"))
    }

    @Test
    fun leavesAndDeletesARoom() {
        val id = create("散场").data().getString("id")
        guest.repository.join(id, "来宾", null).data()
        // Leaving drops the count back to 1, the host alone.
        assertEquals(1, guest.repository.leave(id).data().getInt("persons"))
        assertEquals("not_room_owner", guest.repository.deleteRoom(id).code())
        assertTrue(host.repository.deleteRoom(id) is ApiResult.Success)
        // rooms() is checked as raw JSON text, so contains() is a substring search for the id.
        assertFalse((host.repository.rooms() as ApiResult.Success).value.contains(id))
    }
}
