/*
 * Draws a floating card over other apps that describes an incoming call's spam risk, using the
 * extras of the start intent. onStartCommand reads the number, score, caller name, complaint count
 * and STIR/SHAKEN text, each with a default. showOverlay then replaces any card already shown,
 * fills in its views and adds it to the window manager. Every button and a 30-second timer go
 * through dismissOverlay, which removes the view and stops the service. overlayView holds at most
 * one attached card at a time.
 */
package com.velnelin.spamfighter

import android.app.Service
import android.content.Intent
import android.graphics.PixelFormat
import android.net.Uri
import android.os.Handler
import android.os.IBinder
import android.os.Looper
import android.provider.Settings
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.WindowManager
import android.widget.Button
import android.widget.TextView

class OverlayService : Service() {
    private var windowManager: WindowManager? = null
    private var overlayView: View? = null

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        val number = intent?.getStringExtra("number") ?: ""
        val score = intent?.getStringExtra("score") ?: "LOW"
        val cnam = intent?.getStringExtra("cnam") ?: ""
        val ftcComplaints = intent?.getIntExtra("ftc_complaints", 0) ?: 0
        val stirShaken = intent?.getStringExtra("stir_shaken") ?: ""

        showOverlay(number, score, cnam, ftcComplaints, stirShaken)
        // Not sticky: if the process is killed, the system does not restart the service with a
        // null intent.
        return START_NOT_STICKY
    }

    private fun showOverlay(
        number: String, score: String, cnam: String,
        ftcComplaints: Int, stirShaken: String
    ) {
        // Without the draw-over-apps permission, addView would fail, so the service stops at once.
        if (!Settings.canDrawOverlays(this)) { stopSelf(); return }
        windowManager = getSystemService(WINDOW_SERVICE) as WindowManager
        // Removes an earlier card first, so two calls in a row leave only one card attached.
        overlayView?.let { windowManager?.removeView(it) }

        overlayView = LayoutInflater.from(this).inflate(R.layout.overlay_call, null)

        // Full width and content height, not focusable so key input stays with the app underneath,
        // pinned to the top and pushed 100 pixels down.
        val params = WindowManager.LayoutParams(
            WindowManager.LayoutParams.MATCH_PARENT,
            WindowManager.LayoutParams.WRAP_CONTENT,
            WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY,
            WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
            PixelFormat.TRANSLUCENT
        ).apply {
            gravity = Gravity.TOP
            x = 0
            y = 100
        }

        overlayView?.apply {
            // Populate fields
            findViewById<TextView>(R.id.tv_score)?.text = "$score SPAM RISK"
            findViewById<TextView>(R.id.tv_number)?.text = number
            findViewById<TextView>(R.id.tv_cnam)?.text = if (cnam.isNotEmpty()) cnam else "Unknown caller"
            findViewById<TextView>(R.id.tv_ftc)?.text = "FTC complaints: $ftcComplaints"
            findViewById<TextView>(R.id.tv_stir)?.text = "STIR/SHAKEN: $stirShaken"

            // Buttons
            findViewById<Button>(R.id.btn_answer)?.setOnClickListener { dismissOverlay() }
            findViewById<Button>(R.id.btn_block)?.setOnClickListener { dismissOverlay() }
            // ACTION_DIAL only opens the dialer with the number filled in; FLAG_ACTIVITY_NEW_TASK
            // is needed because the activity is started from a service context.
            findViewById<Button>(R.id.btn_record)?.setOnClickListener {
                // Dial the honeypot number stored in preferences
                val honeypot = getSharedPreferences("spamfighter", MODE_PRIVATE)
                    .getString("honeypot_number", "+15555550100")
                val intent = Intent(Intent.ACTION_DIAL, Uri.parse("tel:$honeypot"))
                intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK
                startActivity(intent)
                dismissOverlay()
            }
        }

        windowManager?.addView(overlayView, params)

        // Auto-dismiss after 30 seconds
        val shown = overlayView
        // The timer captures the card shown now and dismisses only that same object, so an older
        // timer cannot close a newer call's card.
        Handler(Looper.getMainLooper()).postDelayed({ if (overlayView === shown) dismissOverlay() }, 30000)
    }

    /**
     * When no card is attached, this only stops the service.
     */
    private fun dismissOverlay() {
        overlayView?.let {
            windowManager?.removeView(it)
            overlayView = null
        }
        stopSelf()
    }
}
