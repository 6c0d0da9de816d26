/*
 * Robolectric tests that drive MainActivity and check its status text and Enable button against
 * two inputs: whether the app holds the call-screening role, and whether a user token is stored in
 * the "spamfighter" preferences. JUnit builds a new instance of this class for each test, so every
 * test starts with a fresh activity and no role held. Between changes the tests pause and resume
 * the activity, or deliver an activity result, and only then read the views.
 */
package com.velnelin.spamfighter

import android.app.Activity
import android.app.role.RoleManager
import android.content.Intent
import android.widget.Button
import android.widget.TextView
import org.junit.Assert.*
import org.junit.*
import org.junit.runner.RunWith
import org.robolectric.*
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowRoleManager

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    /**
     * setup() takes the activity through create, start and resume, so its views already show the
     * starting state.
     */
    private val controller = Robolectric.buildActivity(MainActivity::class.java).setup()
    private val activity = controller.get()

    private fun status() = activity.findViewById<TextView>(R.id.tv_status).text.toString()
    private fun enable() = activity.findViewById<Button>(R.id.btn_enable)
    /**
     * Marks the role as held in Robolectric's RoleManager shadow, which is what the activity sees
     * when it checks the role.
     */
    private fun holdRole() = Shadow.extract<ShadowRoleManager>(activity.getSystemService(RoleManager::class.java))
        .addHeldRole(RoleManager.ROLE_CALL_SCREENING)

    @Test
    fun statusFollowsRoleAndTokenOnResume() {
        assertEquals("Not active — tap Enable to set as default call screener", status())
        assertEquals("Enable Call Screening", enable().text.toString())

        holdRole()
        // The role alone gives the middle state: the button reads ON, but the status asks for a
        // token.
        controller.pause().resume()
        assertEquals("Active but no token set — go to Settings", status())
        assertEquals("Call Screening: ON", enable().text.toString())

        // commit() writes at once, so the token is already stored when the next resume reads it.
        activity.getSharedPreferences("spamfighter", 0).edit().putString("user_token", "tok").commit()
        controller.pause().resume()
        assertEquals("Active — screening all calls", status())
    }

    @Test
    fun enableRequestsCallScreeningRoleAndResultRefreshes() {
        enable().performClick()
        val started = shadowOf(activity).nextStartedActivityForResult
        // 1001 is the request code the activity must use, so that its result handler recognises
        // the reply from the role request.
        assertEquals(1001, started.requestCode)
        assertEquals(RoleManager.ACTION_REQUEST_ROLE, started.intent.action)
        assertEquals(RoleManager.ROLE_CALL_SCREENING, started.intent.getStringExtra(Intent.EXTRA_ROLE_NAME))

        holdRole()
        // The role is granted before the result is delivered, so the refresh triggered by the
        // result shows the ON label.
        shadowOf(activity).receiveResult(started.intent, Activity.RESULT_OK, null)
        assertEquals("Call Screening: ON", enable().text.toString())
    }

    @Test
    fun settingsButtonOpensSettings() {
        activity.findViewById<Button>(R.id.btn_settings).performClick()
        assertEquals(SettingsActivity::class.java.name, shadowOf(activity).nextStartedActivity.component?.className)
    }
}
