/*
 * Tests that OverlayService, started with caller details as intent extras, puts one caller card
 * over other apps. The card is removed and the service stops itself after Answer, Block or Record
 * is pressed, or after a timeout. The tests read every window the service adds from the view list
 * of the shadow WindowManager, and show() always takes the newest view.
 */
package com.velnelin.spamfighter

import android.content.Intent
import android.os.Looper
import android.view.View
import android.view.WindowManager
import android.widget.Button
import android.widget.TextView
import java.time.Duration
import org.junit.Assert.*
import org.junit.*
import org.junit.runner.RunWith
import org.robolectric.*
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.*

@RunWith(RobolectricTestRunner::class)
class OverlayServiceTest {
    private val app = RuntimeEnvironment.getApplication()
    private val windows = Shadow.extract<ShadowWindowManagerImpl>(app.getSystemService(WindowManager::class.java))

    private fun show(): Pair<OverlayService, View> {
        // Overlay permission must be granted, or the service stops itself instead of adding the
        // card, as the end of the first test checks.
        ShadowSettings.setCanDrawOverlays(true)
        // No "cnam" extra is sent, so the card falls back to "Unknown caller".
        val intent = Intent(app, OverlayService::class.java).putExtra("number", "+12025550143")
            .putExtra("score", "HIGH").putExtra("ftc_complaints", 12).putExtra("stir_shaken", "C")
        // The arguments are flags 0 and start id 1; later calls use ids 2 and 3.
        return Robolectric.buildService(OverlayService::class.java, intent).create().startCommand(0, 1).get() to
            windows.views.last()
    }

    private fun assertDismissed(service: OverlayService) {
        assertTrue(windows.views.isEmpty())
        assertTrue(shadowOf(service).isStoppedBySelf)
    }

    @Test
    fun cardShowsCallerDetailsOverOtherApps() {
        val (service, card) = show()
        assertEquals(WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY,
            (card.layoutParams as WindowManager.LayoutParams).type)
        assertEquals(listOf("HIGH SPAM RISK", "+12025550143", "Unknown caller", "FTC complaints: 12", "STIR/SHAKEN: C"),
            listOf(R.id.tv_score, R.id.tv_number, R.id.tv_cnam, R.id.tv_ftc, R.id.tv_stir)
                .map { card.findViewById<TextView>(it).text.toString() })
        // A second start with a null intent must not add another card; the window count stays 1.
        service.onStartCommand(null, 0, 2)
        assertEquals(1, windows.views.size)
        // Once the permission is revoked, the next start makes the service stop itself.
        ShadowSettings.setCanDrawOverlays(false)
        service.onStartCommand(null, 0, 3)
        assertTrue(shadowOf(service).isStoppedBySelf)
    }

    @Test
    fun answerBlockAndTimeoutEachDismissCard() {
        // null stands for the timeout case. Each pass starts a new service, and assertDismissed
        // needs an empty window list, so each pass must remove its own card before the next one
        // starts.
        for (button in listOf(R.id.btn_answer, R.id.btn_block, null)) {
            val (service, card) = show()
            if (button != null) card.findViewById<Button>(button).performClick()
            else {
                // After 29 s the card must still be up, and after 30 s it must be gone, so the
                // timeout has to fall above 29 s and at or below 30 s.
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(29))
                assertEquals(1, windows.views.size)
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
            }
            assertDismissed(service)
        }
    }

    @Test
    fun recordDialsHoneypotAndDismisses() {
        val (service, card) = show()
        card.findViewById<Button>(R.id.btn_record).performClick()
        // The dial intent is started from the application context, not an activity, so Android
        // requires FLAG_ACTIVITY_NEW_TASK, which is checked below.
        val dial = shadowOf(app).nextStartedActivity
        assertEquals(Intent.ACTION_DIAL, dial.action)
        // The fixed number +15555550100 is dialled, not the caller's number.
        assertEquals("tel:+15555550100", dial.data.toString())
        assertTrue(dial.flags and Intent.FLAG_ACTIVITY_NEW_TASK != 0)
        assertDismissed(service)
    }
}
