/*
 * Checks the first screen with no saved session: the login panel, the offline line with the
 * default quota, the one permission requested, the empty now-playing line, and the activity's
 * controller connected to the service's session.
 */
package net.lorreren.chemdj

import android.Manifest
import android.view.View
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class StartTest {
    @Test
    fun opensOnLoginAndConnectsToThePlayerService() = Host("http://127.0.0.1:9").use { h ->
        val a = h.activity
        assertEquals(View.VISIBLE, a.findViewById<View>(R.id.loginPanel).visibility)
        assertEquals(View.GONE, a.findViewById<View>(R.id.playerPanel).visibility)
        assertEquals("Offline: 0.0 MB / 2048 MB", h.text(R.id.tvOfflineStatus))
        assertEquals(Manifest.permission.POST_NOTIFICATIONS,
            shadowOf(a).lastRequestedPermission.requestedPermissions.single())
        assertEquals("Nada sonando", h.text(R.id.tvNowPlaying))
        // A connected controller shows that the binder Host registered reached MainActivity.
        assertTrue(h.service.get().sessions.single().connectedControllers.isNotEmpty())
    }
}
