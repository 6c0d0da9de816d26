/*
 * One test checks that SettingsActivity fills its fields from the "spamfighter" preferences, falls
 * back to defaults for missing keys, and on Save writes back trimmed text and the checkbox states,
 * shows a toast and finishes.
 */
package com.velnelin.spamfighter

import android.widget.Button
import android.widget.CheckBox
import android.widget.EditText
import org.junit.Assert.*
import org.junit.*
import org.junit.runner.RunWith
import org.robolectric.*
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class SettingsActivityTest {
    @Test
    fun loadsSavedValuesThenSavesTrimmedAndCloses() {
        val prefs = RuntimeEnvironment.getApplication().getSharedPreferences("spamfighter", 0)
        prefs.edit().putString("user_token", "old").putBoolean("show_low_risk", true).commit()
        val activity = Robolectric.setupActivity(SettingsActivity::class.java)
        val token = activity.findViewById<EditText>(R.id.et_token)
        val server = activity.findViewById<EditText>(R.id.et_server)
        val autoBlock = activity.findViewById<CheckBox>(R.id.cb_auto_block)
        val showLow = activity.findViewById<CheckBox>(R.id.cb_show_low)
        assertEquals("old https://screening.example false true",
            "${token.text} ${server.text} ${autoBlock.isChecked} ${showLow.isChecked}")

        // Leading and trailing spaces and the newline must all be trimmed away before saving.
        token.setText("  abc123 ")
        server.setText(" http://127.0.0.1:8080\n")
        autoBlock.isChecked = true
        showLow.isChecked = false
        activity.findViewById<Button>(R.id.btn_save).performClick()

        // Each getBoolean default is the opposite of the expected value (false against true, true
        // against false), so a key that was never saved fails the check.
        assertEquals("abc123 http://127.0.0.1:8080 true false", with(prefs) {
            "${getString("user_token", "")} ${getString("server_url", "")} " +
                "${getBoolean("auto_block_high", false)} ${getBoolean("show_low_risk", true)}"
        })
        assertEquals("Settings saved", ShadowToast.getTextOfLatestToast())
        assertTrue(activity.isFinishing)
    }
}
