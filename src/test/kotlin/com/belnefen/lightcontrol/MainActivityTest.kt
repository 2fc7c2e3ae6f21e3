/*
 * Launches MainActivity with native graphics, then checks that it composes and that its resources
 * load through fixed ids.
 */
package com.belnefen.lightcontrol

import android.graphics.BitmapFactory
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.assertIsDisplayed
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class MainActivityTest {
    @get:Rule
    val rule = createAndroidComposeRule<MainActivity>()

    @Test
    fun startsAndComposesTheApp() {
        rule.onRoot().assertIsDisplayed()
    }

    @Test
    fun resourcesLoadThroughPinnedIds() {
        val res = rule.activity.resources
        // R.string.app_name must have exactly this id, so a resource change that moves it fails
        // here. Two strings and a drawable then load through the activity's resources.
        assertEquals(0x7f080001, R.string.app_name)
        assertEquals("灯光控制", res.getString(R.string.app_name))
        assertEquals("取消", res.getString(R.string.action_cancel))
        assertNotNull(BitmapFactory.decodeResource(res, R.drawable.device_avatar_blue))
    }
}
