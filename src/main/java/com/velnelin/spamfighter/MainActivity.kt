/*
 * Shows whether the app holds the Android call-screening role and whether a user token is saved,
 * and lets the user request that role or open settings. updateStatus reads the role from
 * RoleManager and the token from the shared "spamfighter" preferences. It runs on create, on every
 * resume and after the role-request result, so the screen picks up changes made in settings or in
 * the system dialog. The role request uses request code 1001, which onActivityResult matches
 * before it refreshes.
 */
package com.velnelin.spamfighter

import android.app.role.RoleManager
import android.content.Intent
import android.os.Build
import android.os.Bundle
import android.widget.Button
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity

class MainActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)

        updateStatus()

        findViewById<Button>(R.id.btn_enable)?.setOnClickListener {
            requestCallScreeningRole()
        }
        findViewById<Button>(R.id.btn_settings)?.setOnClickListener {
            startActivity(Intent(this, SettingsActivity::class.java))
        }
    }

    override fun onResume() {
        super.onResume()
        updateStatus()
    }

    private fun updateStatus() {
        // RoleManager exists only from API 29, so older versions always count as inactive.
        val roleActive = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            val roleManager = getSystemService(RoleManager::class.java)
            roleManager?.isRoleHeld(RoleManager.ROLE_CALL_SCREENING) == true
        } else false

        val token = getSharedPreferences("spamfighter", MODE_PRIVATE)
            .getString("user_token", "") ?: ""

        val hasToken = token.isNotEmpty()
        // The checks run in priority order: version, then role, then token. For example, a held
        // role with an empty token shows the Settings prompt.
        val status = when {
            Build.VERSION.SDK_INT < Build.VERSION_CODES.Q ->
                "Requires Android 10+ for call screening"
            !roleActive -> "Not active — tap Enable to set as default call screener"
            !hasToken -> "Active but no token set — go to Settings"
            else -> "Active — screening all calls"
        }
        findViewById<TextView>(R.id.tv_status)?.text = status
        findViewById<Button>(R.id.btn_enable)?.text =
            if (roleActive) "Call Screening: ON" else "Enable Call Screening"
    }

    private fun requestCallScreeningRole() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            val roleManager = getSystemService(RoleManager::class.java)
            val intent = roleManager?.createRequestRoleIntent(RoleManager.ROLE_CALL_SCREENING)
            // If the manager gives no intent, the tap does nothing.
            if (intent != null) startActivityForResult(intent, 1001)
        }
    }

    @Deprecated("Deprecated in Java")
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (requestCode == 1001) updateStatus()
    }
}
