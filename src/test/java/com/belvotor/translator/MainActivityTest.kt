/*
 * Robolectric tests that drive MainActivity through its real views and check what it shows, what
 * it sends to a MockWebServer and what it keeps. Each test starts the activity with startApp and
 * acts through the shared helpers click, typeServer, logIn and advance, all of which settle the
 * loopers and wait for frame conversion before returning. Login tests queue the server's answer
 * first, because logIn blocks until a toast appears and only an answer produces one. Streaming
 * tests log in, consume the login request, then read each upload body back into frames and compare
 * every frame byte for byte with an expected NV21 image.
 */
package com.belvotor.translator

import android.Manifest
import android.content.pm.PackageManager
import android.view.LayoutInflater
import android.view.TextureView
import android.widget.Button
import android.widget.EditText
import com.belvotor.translator.databinding.ActivityMainBinding
import com.belvotor.translator.databinding.BottomSheetLoginBinding
import java.io.DataInputStream
import java.util.concurrent.TimeUnit
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import org.robolectric.util.ReflectionHelpers

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    /**
     * JUnit builds a new instance for each test, so each test gets its own server, and tearDown
     * shuts it down afterwards; reading hostName or port starts it on first use.
     */
    private val server = MockWebServer()

    @After
    fun tearDown() = server.shutdown()

    /**
     * Reads a button's current caption, which is how the tests see login and streaming state, such
     * as Log In turning to Log Out.
     */
    private fun label(activity: MainActivity, id: Int) = activity.findViewById<Button>(id).text.toString()

    /**
     * The answer is queued before logging in, since logIn waits up to ten seconds for a toast; the
     * token in the JSON is what the app must keep and later send as a header.
     */
    private fun logInToServer(activity: MainActivity, token: String = "t0k3n") {
        server.enqueue(MockResponse().setBody("{\"token\": \"$token\"}"))
        typeServer(activity, server.hostName, server.port.toString())
        logIn(activity, "alice", "secret")
    }

    @Test
    fun launchShowsTheMainScreen() {
        val activity = startApp()
        assertNotNull(activity.findViewById<TextureView>(R.id.textureView))
        for (id in listOf(R.id.ipEditText, R.id.portEditText, R.id.pathEditText)) {
            assertNotNull(activity.findViewById<EditText>(id))
        }
        // These are the captions before any action; later tests watch the start and login captions
        // change.
        assertEquals("Start Streaming", label(activity, R.id.startButton))
        assertEquals("Log In", label(activity, R.id.loginButton))
        assertEquals("Exit", label(activity, R.id.exitButton))
    }

    @Test
    fun exitFinishesTheActivity() {
        val activity = startApp()
        click(activity, R.id.exitButton)
        assertTrue(activity.isFinishing)
    }

    @Test
    fun bindingsBindEveryViewAndNameAMissingOne() {
        val inflater = LayoutInflater.from(RuntimeEnvironment.getApplication())
        val main = ActivityMainBinding.inflate(inflater)
        for (view in listOf(main.exitButton, main.ipEditText, main.loginButton, main.mainLayout,
                main.pathEditText, main.portEditText, main.startButton, main.textureView)) {
            assertNotNull(view)
        }
        // The binding's root is mainLayout itself, so removing a child from root changes the same
        // hierarchy that bind() searches below.
        assertTrue(main.mainLayout === main.root)
        val login = BottomSheetLoginBinding.inflate(inflater)
        for (view in listOf(login.loginOkButton, login.passwordEditText, login.usernameEditText)) {
            assertNotNull(view)
        }

        val root = main.root
        root.removeView(main.startButton)
        // With startButton removed, bind must fail on that id, and view binding reports it as a
        // NullPointerException naming the full resource id.
        val missingStart = runCatching { ActivityMainBinding.bind(root) }.exceptionOrNull()
        assertTrue(missingStart is NullPointerException)
        assertEquals("Missing required view with ID: com.belvotor.translator:id/startButton", missingStart!!.message)
        // The main layout has none of the login sheet's views; the expected message shows
        // loginOkButton is the first one looked up.
        val missingOk = runCatching { BottomSheetLoginBinding.bind(root) }.exceptionOrNull()
        assertEquals("Missing required view with ID: com.belvotor.translator:id/loginOkButton", missingOk!!.message)
    }

    @Test
    fun loginPostsTheFieldsServerAndKeepsTheToken() {
        val activity = startApp()
        logInToServer(activity)
        // With a timeout, takeRequest gives null when nothing arrives, and the !! then fails the
        // test instead of letting it hang.
        val request = server.takeRequest(5, TimeUnit.SECONDS)!!
        assertEquals("POST /mobile_login HTTP/1.1", request.requestLine)
        // The body is parsed as JSON, so field order and spacing don't matter, only the two
        // values.
        val body = JSONObject(request.body.readUtf8())
        assertEquals("alice", body.getString("username"))
        assertEquals("secret", body.getString("password"))
        // The toast ends with the token from the queued answer, here the default t0k3n.
        assertEquals("Login successful t0k3n", ShadowToast.getTextOfLatestToast())
        assertEquals("Log Out", label(activity, R.id.loginButton))
    }

    @Test
    fun loginRefusedOnAnErrorOrNoToken() {
        val activity = startApp()
        typeServer(activity, server.hostName, server.port.toString())
        // There are two refusals in turn: a 401, then a 200 whose JSON has no token; after each,
        // the button must still read Log In.
        for (answer in listOf(MockResponse().setResponseCode(401), MockResponse().setBody("{}"))) {
            server.enqueue(answer)
            logIn(activity, "alice", "wrong")
            assertEquals("Invalid login or password", ShadowToast.getTextOfLatestToast())
            assertEquals("Log In", label(activity, R.id.loginButton))
        }
    }

    @Test
    fun loginWithNoServerIsANetworkError() {
        val activity = startApp()
        // Starting and then shutting down the server leaves a known port with nothing listening,
        // so the connection is refused and the app must report a network error, not a refused
        // login.
        server.start()
        val port = server.port
        server.shutdown()
        typeServer(activity, "127.0.0.1", port.toString())
        logIn(activity, "alice", "secret")
        assertEquals("Network error", ShadowToast.getTextOfLatestToast())
        assertEquals("Log In", label(activity, R.id.loginButton))
    }

    @Test
    fun logOutForgetsTheUser() {
        val activity = startApp()
        logInToServer(activity)
        // Once a token is held, the login button acts as Log Out.
        click(activity, R.id.loginButton)
        assertEquals("Logged out", ShadowToast.getTextOfLatestToast())
        assertEquals("Log In", label(activity, R.id.loginButton))
        // user and token are read straight off the activity, and both must be cleared.
        assertNull(activity.user)
        assertNull(activity.token)
    }

    @Test
    fun cameraOpensOnceThePermissionIsGranted() {
        // Without the grant, launching asks for CAMERA alone, and no capture session exists yet.
        val activity = startApp(grantCamera = false)
        val asked = shadowOf(activity).lastRequestedPermission
        assertArrayEquals(arrayOf(Manifest.permission.CAMERA), asked.requestedPermissions)
        // captureSession is a private field read by reflection; null means the camera session was
        // never created.
        assertNull(ReflectionHelpers.getField(activity, "captureSession"))

        // The shadow grant comes before the result, so any permission check made while handling it
        // passes as well.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA)
        activity.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions,
            intArrayOf(PackageManager.PERMISSION_GRANTED))
        // settle runs the background loopers, so the camera open and session creation started by
        // the result finish before the check.
        settle(activity)
        assertNotNull(ReflectionHelpers.getField(activity, "captureSession"))
    }

    /** The batch's frames, each checked to be the NV21 of the camera stand-in's frame. */
    private fun frames(request: RecordedRequest): List<ByteArray> {
        // DataInputStream reads big-endian, matching the batch layout: a 4-byte count, then for
        // each frame an 8-byte timestamp, a 4-byte width, height and size, then the bytes.
        val body = DataInputStream(request.body.inputStream())
        return List(body.readInt()) {
            // The timestamp is skipped; the frame number comes from the first byte instead, since
            // Y(0,0) = n.
            body.readLong()
            assertEquals(640, body.readInt())
            assertEquals(480, body.readInt())
            // After the last frame, read() must give -1 (no trailing bytes). The first byte picks
            // the expected image even once it wraps: n = 200 is stored as byte -56, and nv21(-56)
            // gives -56 there too.
            ByteArray(body.readInt()).also { body.readFully(it) }
        }.also { assertEquals(-1, body.read()) }
            .onEach { assertArrayEquals(nv21(it[0].toInt()), it) }
    }

    /** NV21 of the camera stand-in's frame n: Y rows without padding, then V and U interleaved. */
    private fun nv21(n: Int, width: Int = 640, height: Int = 480) = ByteArray(width * height * 3 / 2) { i ->
        val j = i - width * height
        // For 640x480, Y takes 307200 bytes and chroma 153600, 460800 in all. With j = 641 (odd,
        // U), chroma row 1 and column 641 % 640 / 2 = 0 give n + 128; with j = 1280 (even, V), row
        // 1280 / 640 = 2 gives n + 2.
        when {
            // Here row = i / width and col = i % width, so Y(row, col) = n + row + col.
            j < 0 -> n + i / width + i % width
            j % 2 == 0 -> n + j / width
            else -> n + j % width / 2 + 128
        }.toByte()
    }

    /** Logs in and streams until 20 frames, 25 ms apart, go at once, before the 500 ms flush. */
    private fun streamFirstBatch(token: String = "t0k3n"): MainActivity {
        val activity = startApp()
        logInToServer(activity, token)
        // The login request is consumed, so the next takeRequest returns the first upload.
        server.takeRequest()
        click(activity, R.id.startButton)
        // Frames come at 0 ms and then every 25 ms, so 19 more steps make the 20 that the test
        // expects to go as one batch.
        repeat(19) { advance(activity, 25) }
        return activity
    }

    @Test
    fun streamingSendsBatchesOfNv21FramesToTheLoginsServer() {
        val activity = streamFirstBatch("abc123")
        assertEquals("Stop Streaming", label(activity, R.id.startButton))
        val full = server.takeRequest(5, TimeUnit.SECONDS)!!
        assertEquals("/upload_raw_YUV_frames", full.path)
        assertEquals("NV21", full.getHeader("X-YUV-Format"))
        // A non-default token shows that the header carries the token from this login's answer.
        assertEquals("abc123", full.getHeader("token"))
        assertEquals("alice", full.getHeader("mobile-user-name"))
        assertEquals(20, frames(full).size)

        // Fewer frames go when the flush timer comes round.
        advance(activity, 25)
        // One more frame, then 500 ms of clock for the flush timer; the size is only bounded,
        // since a flush sends whatever has gathered, fewer than a full batch.
        advance(activity, 500)
        val flushed = frames(server.takeRequest(5, TimeUnit.SECONDS)!!)
        assertTrue(flushed.size in 1 until 20)

        click(activity, R.id.startButton)
        assertEquals("Start Streaming", label(activity, R.id.startButton))
        // After Stop, 30 steps of 25 ms would be enough for a full batch, yet nothing may be sent;
        // takeRequest waits 500 ms and gives null.
        repeat(30) { advance(activity, 25) }
        assertNull(server.takeRequest(500, TimeUnit.MILLISECONDS))
    }

    @Test
    fun planarChromaStillGoesOutAsNv21() {
        // The camera frames read this property when they build their planes, so it is set before
        // streaming and cleared in finally, leaving interleaved chroma for later tests.
        System.setProperty("camera.planarChroma", "true")
        try {
            streamFirstBatch()
            val full = server.takeRequest(5, TimeUnit.SECONDS)!!
            assertEquals("NV21", full.getHeader("X-YUV-Format"))
            // The app must turn separate U and V planes into the same NV21 bytes, which frames()
            // checks against nv21.
            assertEquals(20, frames(full).size)
        } finally {
            System.clearProperty("camera.planarChroma")
        }
    }
}
