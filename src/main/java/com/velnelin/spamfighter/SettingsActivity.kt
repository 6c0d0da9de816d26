/*
 * Edits the settings that the screening service and status screen read: user token, server URL,
 * auto-block for high risk and showing low-risk calls. Values load from the shared "spamfighter"
 * file with the same defaults the screening service uses. They are written together only when Save
 * is pressed, and then the screen closes.
 */
package com.velnelin.spamfighter

import android.os.Bundle
import android.widget.Button
import android.widget.CheckBox
import android.widget.EditText
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity

class SettingsActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_settings)

        val prefs = getSharedPreferences("spamfighter", MODE_PRIVATE)

        val etToken = findViewById<EditText>(R.id.et_token)
        val etServer = findViewById<EditText>(R.id.et_server)
        val cbAutoBlock = findViewById<CheckBox>(R.id.cb_auto_block)
        val cbLowRisk = findViewById<CheckBox>(R.id.cb_show_low)

        // Load saved values
        etToken.setText(prefs.getString("user_token", ""))
        etServer.setText(prefs.getString("server_url", "https://screening.example"))
        cbAutoBlock.isChecked = prefs.getBoolean("auto_block_high", false)
        cbLowRisk.isChecked = prefs.getBoolean("show_low_risk", false)

        findViewById<Button>(R.id.btn_save)?.setOnClickListener {
            // Trimming means a token of only spaces is stored as empty, which both other screens
            // treat as no token; apply writes in the background, so finish does not wait for it.
            prefs.edit()
                .putString("user_token", etToken.text.toString().trim())
                .putString("server_url", etServer.text.toString().trim())
                .putBoolean("auto_block_high", cbAutoBlock.isChecked)
                .putBoolean("show_low_risk", cbLowRisk.isChecked)
                .apply()
            Toast.makeText(this, "Settings saved", Toast.LENGTH_SHORT).show()
            finish()
        }
    }
}
