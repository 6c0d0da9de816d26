/*
 * Screens each incoming call by posting the number and user token to a remote server, then blocks,
 * passes or flags the call based on the returned score. onScreenCall reads settings on every call
 * and answers at once when no token is saved. Otherwise it runs the request on an IO coroutine and
 * responds on the main thread. Every path ends in exactly one respondToCall, and failures allow
 * the call. The scope lives as long as the service and is cancelled in onDestroy.
 */
package com.velnelin.spamfighter

import android.content.Intent
import android.telecom.Call
import android.telecom.CallScreeningService
import android.util.Log
import java.net.HttpURLConnection
import java.net.URL
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONObject

class SpamScreeningService : CallScreeningService() {

    /**
     * The SupervisorJob keeps one failed screening from cancelling the scope for later calls.
     */
    private val scope = CoroutineScope(Dispatchers.IO + SupervisorJob())

    override fun onScreenCall(callDetails: Call.Details) {
        // The handle is a tel: URI whose scheme-specific part is the bare number; a missing handle
        // gives an empty string.
        val number = callDetails.handle?.schemeSpecificPart ?: ""
        val prefs  = getSharedPreferences("spamfighter", MODE_PRIVATE)
        val token  = prefs.getString("user_token", "") ?: ""
        val server = prefs.getString("server_url", "https://screening.example") ?: ""
        val autoBlock = prefs.getBoolean("auto_block_high", false)
        val showLow   = prefs.getBoolean("show_low_risk", false)

        // With no token, the call is allowed with a default response and no request is made.
        if (token.isEmpty()) {
            respondToCall(callDetails, CallResponse.Builder().build())
            return
        }

        scope.launch {
            try {
                val result = screenNumber(server, number, token)
                val score  = result.optString("score", "LOW")

                withContext(Dispatchers.Main) {
                    // HIGH with auto-block rejects silently. LOW with low-risk display off passes.
                    // Everything else shows the card and allows the call: for example, HIGH with
                    // auto-block off, LOW with display on, or any other score.
                    when {
                        score == "HIGH" && autoBlock -> {
                            // Silently reject HIGH risk calls
                            val response = CallResponse.Builder()
                                .setDisallowCall(true)
                                .setRejectCall(true)
                                .setSilenceCall(true)
                                .build()
                            respondToCall(callDetails, response)
                        }
                        score == "LOW" && !showLow -> {
                            // Pass low-risk calls through silently
                            respondToCall(callDetails, CallResponse.Builder().build())
                        }
                        else -> {
                            // Allow call but show overlay
                            showOverlay(number, result)
                            respondToCall(callDetails, CallResponse.Builder().build())
                        }
                    }
                }
            } catch (e: Exception) {
                // Timeouts, non-JSON bodies and connection errors all land here, and the call is
                // allowed.
                Log.e("SpamFighter", "Screen error: ${e.message}")
                withContext(Dispatchers.Main) {
                    respondToCall(callDetails, CallResponse.Builder().build())
                }
            }
        }
    }

    private fun screenNumber(server: String, number: String, token: String): JSONObject {
        // The server string is used as saved, so a trailing slash yields "//api/screen".
        val url  = URL("$server/api/screen")
        val conn = url.openConnection() as HttpURLConnection
        conn.requestMethod  = "POST"
        conn.setRequestProperty("Content-Type", "application/json")
        conn.doOutput       = true
        // The connect and read limits are each 1800 ms, so a slow server ends up in the catch
        // block.
        conn.connectTimeout = 1800
        conn.readTimeout    = 1800
        // Sends a body of the form {"number":…,"token":…}; use closes the writer and its output
        // stream.
        conn.outputStream.writer().use {
            it.write(JSONObject().apply {
                put("number", number)
                put("token",  token)
            }.toString())
        }
        // Reads the whole reply as one JSON object. For error status codes, inputStream throws,
        // and that goes to the catch block.
        return JSONObject(conn.inputStream.bufferedReader().readText())
    }

    private fun showOverlay(number: String, result: JSONObject) {
        val intent = Intent(this, OverlayService::class.java).apply {
            putExtra("number",          number)
            putExtra("score",           result.optString("score", ""))
            putExtra("cnam",            result.optString("cnam", ""))
            putExtra("ftc_complaints",  result.optInt("ftc_complaints", 0))
            putExtra("stir_shaken",     result.optString("stir_shaken", ""))
            putExtra("recommended_action", result.optString("recommended_action", ""))
        }
        startService(intent)
    }

    override fun onDestroy() {
        super.onDestroy()
        scope.cancel()
    }
}
