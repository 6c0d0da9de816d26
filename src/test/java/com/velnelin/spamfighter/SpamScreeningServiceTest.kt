/*
 * Tests that bind SpamScreeningService through its binder the way telecom does, hand it a call
 * from +12025550143, and read the ParcelableCallResponse it sends to a test adapter. Number
 * lookups go to an HttpServer running in this process on a free loopback port. The test sets that
 * server's status and body, and the server records every request body. screen() stores the token,
 * the auto-block flag and that server's URL in preferences before each call. Each test instance
 * has its own server, which is stopped in @After.
 */
package com.velnelin.spamfighter

import android.content.ComponentName
import android.content.Intent
import android.net.Uri
import android.os.Looper
import android.telecom.CallScreeningService
import android.telecom.CallScreeningService.ParcelableCallResponse
import android.telecom.ParcelableCall
import com.android.internal.telecom.ICallScreeningAdapter
import com.android.internal.telecom.ICallScreeningService
import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import org.junit.Assert.*
import org.junit.*
import org.junit.runner.RunWith
import org.robolectric.*
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class SpamScreeningServiceTest {
    private val app = RuntimeEnvironment.getApplication()
    private val requests = mutableListOf<String>()
    private var status = 200
    private var reply = ""
    /**
     * Port 0 lets the system choose a free port, which screen() reads back from server.address.
     */
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
        createContext("/api/screen") { ex ->
            requests += ex.requestBody.readBytes().decodeToString()
            // A length of 0 makes HttpExchange send the body chunked, so any size of reply works.
            ex.sendResponseHeaders(status, 0)
            ex.responseBody.use { it.write(reply.toByteArray()) }
        }
        start()
    }

    @After
    fun stop() = server.stop(0)

    /** Binds the service as telecom does, hands it a call, waits. */
    private fun screen(token: String, autoBlock: Boolean = false): ParcelableCallResponse {
        app.getSharedPreferences("spamfighter", 0).edit().putString("user_token", token)
            .putBoolean("auto_block_high", autoBlock)
            .putString("server_url", "http://127.0.0.1:${server.address.port}").commit()
        val service = Robolectric.buildService(SpamScreeningService::class.java).create().get()
        var response: ParcelableCallResponse? = null
        // Keeps only the response; the call id and component name are ignored.
        val adapter = object : ICallScreeningAdapter.Stub() {
            override fun onScreeningResponse(id: String, c: ComponentName, r: ParcelableCallResponse) { response = r }
        }
        val call = ParcelableCall.ParcelableCallBuilder().setId("c1").setHandle(Uri.fromParts("tel", "+12025550143", null))
            .setCannedSmsResponses(listOf()).setChildCallIds(listOf()).setConferenceableCallIds(listOf())
            .createParcelableCall()
        ICallScreeningService.Stub.asInterface(service.onBind(Intent(CallScreeningService.SERVICE_INTERFACE)))
            .screenCall(adapter, call)
        // Runs up to 1000 rounds: each round runs pending main-looper work, then sleeps 10 ms so
        // the HTTP lookup can finish. If no response comes, the !! below throws.
        repeat(1000) { if (response == null) shadowOf(Looper.getMainLooper()).idle().also { Thread.sleep(10) } }
        return response!!
    }

    @Test
    fun noTokenAllowsWithoutLookupAndRefusedTokenAllows() {
        // With an empty token the call is allowed and the server is never contacted.
        assertFalse(screen("").shouldDisallowCall())
        assertTrue(requests.isEmpty())

        // A 401 reply counts as a refusal. Even with a HIGH body and auto-block on, the call is
        // allowed, and the single recorded request shows that the lookup was tried.
        status = 401
        reply = """{"score":"HIGH"}"""
        assertFalse(screen("wrong", autoBlock = true).shouldDisallowCall())
        assertEquals(1, requests.size)
    }

    @Test
    fun highRiskWithAutoBlockIsRejectedAndSilenced() {
        reply = """{"score":"HIGH"}"""
        val r = screen("tok", autoBlock = true)
        assertTrue(r.shouldDisallowCall() && r.shouldRejectCall() && r.shouldSilenceCall())
        // The service must send exactly this JSON, with number first and then token.
        assertEquals("""{"number":"+12025550143","token":"tok"}""", requests.single())
        // A blocked call starts no overlay.
        assertNull(shadowOf(app).nextStartedService)
    }

    @Test
    fun lowRiskPassesSilentlyAndMediumShowsOverlay() {
        reply = """{"score":"LOW"}"""
        assertFalse(screen("tok").shouldDisallowCall())
        assertNull(shadowOf(app).nextStartedService)

        // For MEDIUM, the reply's cnam, complaint count and STIR/SHAKEN level are passed on to
        // OverlayService as extras, next to the number and score.
        reply = """{"score":"MEDIUM","cnam":"ACME","ftc_complaints":3,"stir_shaken":"B"}"""
        assertFalse(screen("tok").shouldDisallowCall())
        val overlay = shadowOf(app).nextStartedService
        assertEquals(OverlayService::class.java.name, overlay.component?.className)
        assertEquals("+12025550143 MEDIUM ACME 3 B", with(overlay) {
            "${getStringExtra("number")} ${getStringExtra("score")} ${getStringExtra("cnam")} " +
                "${getIntExtra("ftc_complaints", 0)} ${getStringExtra("stir_shaken")}"
        })
    }
}
