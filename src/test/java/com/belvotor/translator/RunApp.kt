/*
 * Supplies the steps that the tests share for running MainActivity under Robolectric, plus RunApp,
 * which chains them into one session against a server named by system properties and prints the
 * screen after each step. startApp grants the camera, registers camera 0, builds the activity and
 * gives it a surface. click, advance and logIn then act through the real views and call settle,
 * which drains every looper and waits for the frame executor, so any check that follows sees the
 * app's work done.
 */
package com.belvotor.translator

import android.Manifest
import android.content.DialogInterface
import android.graphics.SurfaceTexture
import android.hardware.camera2.CameraManager
import android.os.Looper
import android.view.TextureView
import android.widget.Button
import android.widget.EditText
import androidx.appcompat.app.AlertDialog
import java.time.Duration
import java.util.concurrent.ThreadPoolExecutor
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowCameraCharacteristics
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowToast
import org.robolectric.util.ReflectionHelpers

/**
 * Starts the app under Robolectric, its host here, and goes through the user's steps on the real
 * views, printing the buttons and the latest toast after each:
 * mvn -q test -Dtest=RunApp -Dapp.ip=127.0.0.1 -Dapp.port=5000 -Dapp.user=alice -Dapp.password=secret -Dapp.seconds=3
 * The server is stubs/FrameServer.java, the camera stubs/CameraStandIn.java.
 */
@RunWith(RobolectricTestRunner::class)
class RunApp {
    @Test
    fun run() {
        val activity = startApp()
        show(activity, "started")
        // A property that isn't given becomes an empty field.
        typeServer(activity, System.getProperty("app.ip", ""), System.getProperty("app.port", ""))
        logIn(activity, System.getProperty("app.user", ""), System.getProperty("app.password", ""))
        show(activity, "logged in")
        click(activity, R.id.startButton)
        // Forty steps of 25 ms make one second of looper clock, so the default 3 s is 120 steps;
        // the real sleep also gives upload threads and the server wall-clock time.
        repeat(System.getProperty("app.seconds", "3").toInt() * 40) {
            advance(activity, 25)
            Thread.sleep(25)
        }
        show(activity, "streamed ${System.getProperty("app.seconds", "3")} s")
        click(activity, R.id.startButton)
        show(activity, "stopped streaming")
        // Log Out is clicked only when the login produced a token, since otherwise the button
        // would open the login dialog instead.
        if (activity.token != null) {
            click(activity, R.id.loginButton)
            show(activity, "logged out")
        }
        click(activity, R.id.exitButton)
        show(activity, "exit: finishing=${activity.isFinishing}")
    }

    /**
     * Prints the three captions and the latest toast's text, which may come from an earlier step.
     */
    private fun show(activity: MainActivity, step: String) {
        val label = { id: Int -> activity.findViewById<Button>(id).text }
        println("[$step] buttons: ${label(R.id.startButton)} | ${label(R.id.loginButton)} | " +
            "${label(R.id.exitButton)}; latest toast: ${ShadowToast.getTextOfLatestToast()}")
    }
}

/** The host's part: camera permission, camera "0", the activity, and the preview's surface. */
fun startApp(grantCamera: Boolean = true): MainActivity {
    val app = RuntimeEnvironment.getApplication()
    // Granted before the activity is built, so launching doesn't ask for it;
    // cameraOpensOnceThePermissionIsGranted tests the other case.
    if (grantCamera) shadowOf(app).grantPermissions(Manifest.permission.CAMERA)
    // Registers camera id 0 with default characteristics, so the camera manager has a camera to
    // list and open.
    shadowOf(app.getSystemService(CameraManager::class.java))
        .addCamera("0", ShadowCameraCharacteristics.newCameraCharacteristics())
    // setup() runs the lifecycle through resume and makes the activity visible.
    val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
    val textureView = activity.findViewById<TextureView>(R.id.textureView)
    textureView.setSurfaceTexture(SurfaceTexture(0))
    // The surface texture is set and its availability callback invoked directly with a 1280x720
    // size, then settled, so whatever the activity starts from that callback has run.
    textureView.surfaceTextureListener!!.onSurfaceTextureAvailable(textureView.surfaceTexture!!, 1280, 720)
    settle(activity)
    return activity
}

fun click(activity: MainActivity, id: Int) {
    // Every click settles afterwards, so work the handler posts or hands to other threads is done
    // before the caller checks anything.
    activity.findViewById<Button>(id).performClick()
    settle(activity)
}

/** The server's IP and port typed into their fields. */
fun typeServer(activity: MainActivity, ip: String, port: String) {
    activity.findViewById<EditText>(R.id.ipEditText).setText(ip)
    activity.findViewById<EditText>(R.id.portEditText).setText(port)
}

/** Log In, the user and password typed into the dialog, OK; returns once a toast answers. */
fun logIn(activity: MainActivity, user: String, password: String) {
    // Toasts are counted before the click, so the loop below can tell a new toast from older ones.
    val toasts = ShadowToast.shownToastCount()
    click(activity, R.id.loginButton)
    // The login sheet is taken as the latest AlertDialog, and its fields are looked up inside it.
    val dialog = ShadowDialog.getLatestDialog() as AlertDialog
    dialog.findViewById<EditText>(R.id.usernameEditText)!!.setText(user)
    dialog.findViewById<EditText>(R.id.passwordEditText)!!.setText(password)
    dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
    // The answer arrives off the main looper, so this waits in real time and idles the main looper
    // every 10 ms to run what gets posted back; after 10 s it gives up without failing.
    val deadline = System.currentTimeMillis() + 10_000
    while (ShadowToast.shownToastCount() == toasts && System.currentTimeMillis() < deadline) {
        Thread.sleep(10)
        shadowOf(Looper.getMainLooper()).idle()
    }
}

/** Moves the clock on, as time passing would, and lets the camera and frame threads catch up. */
fun advance(activity: MainActivity, millis: Long) {
    // idleFor moves the main looper's clock on and runs whatever falls due in that span.
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis))
    settle(activity)
}

/** Runs what is due on every looper and waits for the frames being converted. */
fun settle(activity: MainActivity) {
    // taskCount counts submitted tasks and completedTaskCount finished ones, so the wait below
    // ends once none is queued or running.
    val frames = ReflectionHelpers.getField<ThreadPoolExecutor>(activity, "imageProcessingExecutor")
    // Two passes, so work posted to a looper by the first pass's tasks, such as a converted
    // frame's result, runs in the second.
    repeat(2) {
        // Background loopers run first because they deliver the frames that the executor then
        // converts.
        ShadowLooper.getAllLoopers().filter { it != Looper.getMainLooper() }.forEach { shadowOf(it).idle() }
        while (frames.completedTaskCount < frames.taskCount) Thread.sleep(1)
        shadowOf(Looper.getMainLooper()).idle()
    }
}
