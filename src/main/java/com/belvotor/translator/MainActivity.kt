/*
 * Shows a camera preview on a TextureView and, while streaming is on, pulls 640x480 YUV frames
 * from an ImageReader, converts each to an NV21 byte array on a worker pool and uploads them to an
 * HTTP server in binary batches. A background HandlerThread must be running before the camera
 * opens: camera callbacks, the capture loop and the flush timer all run on its handler. Frames
 * collect in a synchronized list and are sent when 20 are waiting or every 500 ms, whichever comes
 * first. A login dialog sets the server address and stores a token that is sent as a header with
 * every upload.
 */
package com.belvotor.translator

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.graphics.ImageFormat
import android.graphics.SurfaceTexture
import android.hardware.camera2.CameraAccessException
import android.hardware.camera2.CameraCaptureSession
import android.hardware.camera2.CameraDevice
import android.hardware.camera2.CameraManager
import android.hardware.camera2.CameraMetadata
import android.hardware.camera2.CaptureRequest
import android.media.Image
import android.media.ImageReader
import android.os.Bundle
import android.os.Handler
import android.os.HandlerThread
import android.util.Log
import android.view.Surface
import android.view.TextureView
import android.widget.Button
import android.widget.EditText
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import java.io.ByteArrayOutputStream
import java.io.IOException
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit
import okhttp3.Call
import okhttp3.Callback
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.Response
import org.json.JSONObject

/**
 * The activity is also the ImageReader listener, so every frame from the reader's surface arrives
 * in onImageAvailable on the background handler's thread.
 */
class MainActivity : AppCompatActivity(), ImageReader.OnImageAvailableListener {

    /**
     * Both user and token must be non-empty for the app to count as logged in; the login button
     * and updateLoginButton test exactly that pair.
     */
    var user: String? = null
    var token: String? = null
    private lateinit var textureView: TextureView
    private lateinit var startButton: Button
    private lateinit var loginButton: Button
    /**
     * Checked by the capture loop, the flush timer, onImageAvailable and createCaptureSession, so
     * it decides both whether frames are produced and whether they are sent.
     */
    private var isStreaming = false

    private lateinit var imageReader: ImageReader
    private lateinit var cameraId: String
    private var cameraDevice: CameraDevice? = null
    private var captureSession: CameraCaptureSession? = null
    /**
     * Detected once from the first streamed image's chroma pixel strides and kept for the
     * activity's lifetime; it is only written to the log.
     */
    private var yuvFormat: String? = null

    /**
     * Set false when a session is configured and true when one fails or closes; the capture loop
     * reads it to skip takePicture while no session is open.
     */
    private var isCaptureSessionClosed: Boolean = false
    /**
     * One-shot hook: a session's onClosed runs it and then clears it, so a callback set here fires
     * for one close at most.
     */
    private var onCaptureSessionClosed: (() -> Unit)? = null

    private var backgroundThread: HandlerThread? = null
    private var backgroundHandler: Handler? = null

    /**
     * Starts from the compiled-in host and port and is replaced when a login is confirmed, so
     * batch uploads go to the last address entered in the login dialog.
     */
    private var server_url = "http://${SERVER_IP}:${SERVER_PORT}"

    /*****       constants   **********/
    companion object {
        /**
         * Number of buffered frames that triggers an immediate upload from sendImageToServer,
         * without waiting for the 500 ms timer.
         */
        private const val BATCH_SIZE = 20
        /**
         * maxImages for the ImageReader: how many images can be held at once before the reader
         * stops delivering new ones.
         */
        private const val MAX_IMAGES = 40
        private const val TAG = "MainActivity"
        private const val SERVER_IP = "192.168.88.33"
        private const val SERVER_PORT = "5000"
        private const val SERVER_PATH_MOBILE_LOGIN = "mobile_login"
        private const val SERVER_PATH_RAW_FRAMES = "upload_raw_frames"
        private const val SERVER_PATH_RAW_YUV_FRAMES = "upload_raw_YUV_frames"
        private const val SERVER_URL_QUEUE = "http://${SERVER_IP}:${SERVER_PORT}/${SERVER_PATH_RAW_FRAMES}"
        /**
         * Request code matched in onRequestPermissionsResult, so the camera opens again only for
         * this request.
         */
        private const val REQUEST_CAMERA_PERMISSION = 1
    }
    /**
     * Four worker threads convert frames in parallel, so frames can reach frameBuffer out of
     * capture order; each frame's timestamp is taken when it is added.
     */
    private val imageProcessingExecutor: ExecutorService = Executors.newFixedThreadPool(4)

    /*****       http  **********/
    private val okHttpClient = OkHttpClient.Builder()
        .connectTimeout(2, TimeUnit.SECONDS)
        .writeTimeout(2, TimeUnit.SECONDS)
        .readTimeout(5, TimeUnit.SECONDS)
        .build()


    /**
     * Because frameData is an array, the generated equals and hashCode compare it by reference, so
     * two frames with equal bytes are not equal.
     */
    data class RawFrame(
        val frameData: ByteArray,
        val width: Int,
        val height: Int,
        val timestamp: Long
    )

    /**
     * Shared by the conversion workers, the background thread's flush timer and the UI thread in
     * stopStreaming; every read and write happens inside synchronized(frameBuffer).
     */
    private val frameBuffer = mutableListOf<RawFrame>()

    /**
     * Flushes whatever frames are buffered, then reposts itself 500 ms later; once isStreaming is
     * false it neither sends nor reposts, which ends the loop.
     */
    private val flushTimer = object : Runnable {
        override fun run() {
            if (isStreaming) {
                sendBatchRawFrames()
                // Проверка треда
                if (backgroundThread?.isAlive == true) {
                    // Posting to a handler whose looper has quit would fail, so the timer reposts
                    // only while the thread is alive.
                    backgroundHandler?.postDelayed(this, 500)
                } else {
                    Log.w(TAG, "flushTimer: background thread is dead, skipping postDelayed")
                }
            }
        }
    }


    /**
     * Connects the three buttons and the surface listener; the camera itself is not opened here
     * but once the TextureView's surface exists.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)

        textureView = findViewById(R.id.textureView)
        startButton = findViewById(R.id.startButton)

        startButton.setOnClickListener {
            if (isStreaming) {
                stopStreaming()
            } else {
                startStreaming()
            }
        }
        loginButton = findViewById(R.id.loginButton)
        loginButton.setOnClickListener {
            if (!user.isNullOrEmpty() && !token.isNullOrEmpty()) {
                logout()
            } else {
                // An empty or blank field falls back to the built-in host or port, so leaving both
                // empty logs in against the default server.
                val ip = findViewById<EditText>(R.id.ipEditText).text.toString()
                    .ifBlank { SERVER_IP }
                val port = findViewById<EditText>(R.id.portEditText).text.toString()
                    .ifBlank { SERVER_PORT }
                showLoginDialog(ip, port)
            }
        }
        findViewById<Button>(R.id.exitButton).setOnClickListener {
            finishAffinity()
        }
        // Camera startup depends on this listener: onSurfaceTextureAvailable starts the background
        // thread and then opens the camera.
        textureView.surfaceTextureListener = surfaceTextureListener
    }

    /**
     * The server address is applied only when OK is pressed; Cancel leaves server_url and the
     * login state unchanged.
     */
    private fun showLoginDialog(ip: String, port: String) {
        val view = layoutInflater.inflate(R.layout.bottom_sheet_login, null)

        val loginInput = view.findViewById<EditText>(R.id.usernameEditText)
        val passwordInput = view.findViewById<EditText>(R.id.passwordEditText)

        val builder = AlertDialog.Builder(this)
            .setTitle("Log in")
            .setView(view)
            .setPositiveButton("OK") { _, _ ->
                val login = loginInput.text.toString()
                val password = passwordInput.text.toString()

                // Stored before the login result is known, so later uploads use this host even if
                // the login fails.
                server_url = "http://$ip:$port"
                val url = "http://$ip:$port/$SERVER_PATH_MOBILE_LOGIN"
                tryLogin(url, login, password)
            }
            .setNegativeButton("Cancel", null)

        builder.create().show()
    }

    /**
     * Sends the credentials as a JSON object with username and password keys and, on success,
     * stores the token field from the JSON reply.
     */
    private fun tryLogin(url: String, login: String, password: String) {
        val json = JSONObject()
            .put("username", login)
            .put("password", password)
            .toString()

        val requestBody = json.toRequestBody("application/json; charset=utf-8".toMediaType())

        val request = Request.Builder()
            .url(url)
            .post(requestBody)
            .build()

        // enqueue runs the request on OkHttp's threads, so both callbacks use runOnUiThread before
        // touching views or showing toasts.
        okHttpClient.newCall(request).enqueue(object : Callback {
            override fun onFailure(call: Call, e: IOException) {
                runOnUiThread {
                    Toast.makeText(this@MainActivity, "Network error", Toast.LENGTH_SHORT).show()
                }
            }

            override fun onResponse(call: Call, response: Response) {
                // The body is read here on the network thread because reading it on the UI thread
                // would be network work on the main thread; only the parsed result goes to the UI
                // thread.
                val responseBody = response.body?.string()

                // Разбор JSON в UI-потоке
                runOnUiThread {
                    // runCatching turns a null body, invalid JSON or a missing token key into
                    // null, and all three lead to the failure toast.
                    val newToken = runCatching { JSONObject(responseBody).getString("token") }.getOrNull()
                    if (response.isSuccessful && newToken != null) {
                        user = login
                        token = newToken
                        Toast.makeText(
                            this@MainActivity,
                            "Login successful $token",
                            Toast.LENGTH_SHORT
                        ).show()
                        updateLoginButton()
                    } else {
                        Toast.makeText(
                            this@MainActivity,
                            "Invalid login or password",
                            Toast.LENGTH_SHORT
                        ).show()
                    }
                }
            }
        })
    }


    /**
     * Called after login and logout so the button label matches the state the click handler tests.
     */
    private fun updateLoginButton() {
        if (!user.isNullOrEmpty() && !token.isNullOrEmpty()) {
            loginButton.text = "Log Out"
        } else {
            loginButton.text = "Log In"
        }
    }

    /**
     * Clears only the local credentials; no request is sent to the server.
     */
    private fun logout() {
        user = null
        token = null
        Toast.makeText(this, "Logged out", Toast.LENGTH_SHORT).show()
        updateLoginButton()
    }

    private fun isSessionClosed(): Boolean {
        return isCaptureSessionClosed
    }

    /**
     * Session creation is asynchronous: createCaptureSession returns right away and the new
     * session, now also targeting the ImageReader, arrives later in onConfigured on the background
     * thread.
     */
    private fun startStreaming() {
        isStreaming = true
        startButton.text = "Stop Streaming"

        // Пересоздаём сессию с ImageReader
        createCaptureSession()

        // Привязка OnImageAvailableListener после инициализации imageReader
        if (this::imageReader.isInitialized && backgroundHandler != null) {
            imageReader.setOnImageAvailableListener(this, backgroundHandler)
        }

        // Цикл захвата 40 fps
        captureRunnable = object : Runnable {
            override fun run() {
                if (!isStreaming) return
                try {
                    if (!isSessionClosed()) {
                        takePicture()
                    }
                    backgroundHandler?.postDelayed(this, 25) // 25 мс = 40 FPS
                } catch (e: Exception) {
                    Log.e(TAG, "Error in capture loop", e)
                    stopStreaming()
                }
            }
        }
        // The capture loop starts at once and reposts itself every 25 ms until isStreaming turns
        // false or an exception stops streaming.
        backgroundHandler?.post(captureRunnable!!)

        // Таймер флаша
        backgroundHandler?.postDelayed(flushTimer, 500)
    }
    /**
     * Clearing isStreaming first makes already queued runnables and incoming images exit early;
     * the removeCallbacks calls then drop pending posts.
     */
    private fun stopStreaming() {
        isStreaming = false
        startButton.text = "Start Streaming"
        // captureRunnable is null until streaming has started once, so on first use there is
        // nothing to remove.
        captureRunnable?.let { runnable ->
            backgroundHandler?.removeCallbacks(runnable)
        }
        backgroundHandler?.removeCallbacks(flushTimer)

        // Остатки буфера: sendBatchRawFrames ничего не шлёт, так как isStreaming уже false
        synchronized(frameBuffer) {
            if (frameBuffer.isNotEmpty()) {
                sendBatchRawFrames()
            }
            frameBuffer.clear()
        }

        // Replaces the streaming session with one that targets only the preview surface, so the
        // ImageReader stops receiving frames.
        createPreviewSession()
    }

    private var captureRunnable: Runnable? = null

    /**
     * Called on every onSurfaceTextureAvailable; the early return keeps one thread and one
     * ImageReader, because a second call would replace the reader the session is using.
     */
    private fun startBackgroundThread() {
        // Проверка: если поток уже живой — не пересоздавать
        if (backgroundThread?.isAlive == true) return

        backgroundThread = HandlerThread("CameraBackground").also {
            it.start()
            backgroundHandler = Handler(it.looper)

            // Инициализация ImageReader
            imageReader = ImageReader.newInstance(640, 480, ImageFormat.YUV_420_888, MAX_IMAGES)
            // The listener runs on the background handler, while the costly conversion work is
            // handed to imageProcessingExecutor.
            imageReader.setOnImageAvailableListener(this, backgroundHandler)
        }
    }

    /**
     * The flush timer is removed first so it is not posted again while the looper shuts down.
     */
    private fun stopBackgroundThread() {
        backgroundHandler?.removeCallbacks(flushTimer)
        // quitSafely lets messages that are already due finish and drops delayed ones, and join
        // then blocks until the thread has ended.
        backgroundThread?.quitSafely()

        try {
            backgroundThread?.join()
        } catch (e: InterruptedException) {
            Log.e(TAG, "Background thread join interrupted", e)
        }

        backgroundHandler = null
        backgroundThread = null
    }

    // Starts the camera once the TextureView surface is ready
    private val surfaceTextureListener = object : TextureView.SurfaceTextureListener {
        // Order matters: openCamera passes backgroundHandler to the camera, so the thread and
        // handler must exist before it.
        override fun onSurfaceTextureAvailable(surface: SurfaceTexture, width: Int, height: Int) {
            startBackgroundThread()  // camera and frame handling thread
            openCamera()             // open the camera device
        }

        override fun onSurfaceTextureSizeChanged(
            surface: SurfaceTexture,
            width: Int,
            height: Int
        ) = Unit

        // Returning true tells the TextureView that the SurfaceTexture may be released as soon as
        // it is destroyed.
        override fun onSurfaceTextureDestroyed(surface: SurfaceTexture): Boolean = true

        override fun onSurfaceTextureUpdated(surface: SurfaceTexture) = Unit
    }

    /**
     * Without the CAMERA permission it only starts the async permission request and returns;
     * onRequestPermissionsResult calls it again once permission is granted.
     */
    private fun openCamera() {
        if (ContextCompat.checkSelfPermission(
                this,
                Manifest.permission.CAMERA
            ) != PackageManager.PERMISSION_GRANTED
        ) {
            // Requests the permission asynchronously; the answer comes later in
            // onRequestPermissionsResult.
            ActivityCompat.requestPermissions(
                this,
                arrayOf(Manifest.permission.CAMERA),
                REQUEST_CAMERA_PERMISSION
            )
            return
        }

        // The state callbacks run on backgroundHandler, so onOpened and session setup happen off
        // the UI thread.
        val manager = getSystemService(Context.CAMERA_SERVICE) as CameraManager
        try {
            cameraId = "0"
            manager.openCamera(cameraId, cameraDeviceStateCallback, backgroundHandler)
        } catch (e: CameraAccessException) {
            Log.e(TAG, "Open camera failed", e)
        }
    }


    /**
     * An empty grantResults array (request cancelled) makes firstOrNull return null, so the camera
     * is not opened.
     */
    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<out String>,
        grantResults: IntArray
    ) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        if (requestCode == REQUEST_CAMERA_PERMISSION &&
            grantResults.firstOrNull() == PackageManager.PERMISSION_GRANTED
        ) {
            openCamera()
        }
    }

    /**
     * onOpened stores the device and builds a session at once; onDisconnected and onError close it
     * and clear the field so later session calls return early.
     */
    private val cameraDeviceStateCallback = object : CameraDevice.StateCallback() {
        override fun onOpened(camera: CameraDevice) {
            cameraDevice = camera
            createCaptureSession()
        }

        // Once cameraDevice is null, createCaptureSession and createPreviewSession return without
        // doing anything until a new onOpened.
        override fun onDisconnected(camera: CameraDevice) {
            camera.close()
            cameraDevice = null
        }

        override fun onError(camera: CameraDevice, error: Int) {
            camera.close()
            cameraDevice = null
            showToast("Camera error: $error")
        }
    }

    /**
     * Used for the first session after the camera opens and again when streaming starts; Camera2
     * closes the previous session when a new one is created on the same device.
     */
    private fun createCaptureSession() {
        try {
            // Returns quietly if the surface or camera is not ready; startStreaming still sets
            // isStreaming, so no ImageReader session is built in that case.
            val surfaceTexture = textureView.surfaceTexture ?: return
            surfaceTexture.setDefaultBufferSize(1280, 720)
            val previewSurface = Surface(surfaceTexture)
            val cameraDevice = cameraDevice ?: return

            // The ImageReader surface is added only while streaming, so preview-only sessions do
            // not push frames into the reader.
            val surfaces = if (isStreaming) {
                listOf(previewSurface, imageReader.surface)
            } else {
                listOf(previewSurface)
            }

            // The output list given here must include every target later added to a request;
            // onConfigured adds targets only from the same isStreaming test.
            cameraDevice.createCaptureSession(
                surfaces,
                object : CameraCaptureSession.StateCallback() {
                    override fun onConfigured(session: CameraCaptureSession) {
                        captureSession = session
                        // Reset here because a close of the previous session may have set it true.
                        isCaptureSessionClosed = false

                        val captureRequestBuilder = cameraDevice.createCaptureRequest(
                            CameraDevice.TEMPLATE_PREVIEW
                        )
                        captureRequestBuilder.addTarget(previewSurface)

                        if (isStreaming) {
                            // Добавляем ImageReader для обработки кадров
                            captureRequestBuilder.addTarget(imageReader.surface)

                            // Ручные значения сенсора
                            captureRequestBuilder.apply {
                                // 1. Режим контроля OFF (ручные настройки):
                                set(
                                    CaptureRequest.CONTROL_MODE,
                                    CameraMetadata.CONTROL_MODE_OFF
                                )
                                // 2. Чувствительность сенсора:
                                set(
                                    CaptureRequest.SENSOR_SENSITIVITY,
                                    9600
                                )
                                // 3. Экспозиция 2 мс (2 * 10^6 наносекунд):
                                set(CaptureRequest.SENSOR_EXPOSURE_TIME, 2_000_000L) // 2 мс
                                // 4. Фокус 0.0f = бесконечность:
                                set(CaptureRequest.LENS_FOCUS_DISTANCE, 0.0f)
                                // 5. Антибандинг 50 Гц:
                                set(
                                    CaptureRequest.CONTROL_AE_ANTIBANDING_MODE,
                                    CameraMetadata.CONTROL_AE_ANTIBANDING_MODE_50HZ
                                )
                            }
                        }

                        // Repeats the request for every frame until the session is closed or
                        // replaced; with the reader as a target, each frame lands in the
                        // ImageReader.
                        session.setRepeatingRequest(
                            captureRequestBuilder.build(),
                            null,
                            backgroundHandler
                        )
                    }

                    override fun onConfigureFailed(session: CameraCaptureSession) {
                        showToast("Capture session configuration failed")
                        isCaptureSessionClosed = true
                    }

                    // Also reached when a newer session replaces this one, so the flag marks no
                    // open session until the next onConfigured.
                    override fun onClosed(session: CameraCaptureSession) {
                        super.onClosed(session)
                        isCaptureSessionClosed = true
                        onCaptureSessionClosed?.invoke()
                        onCaptureSessionClosed = null
                    }
                },
                backgroundHandler
            )
        } catch (e: CameraAccessException) {
            Log.e(TAG, "Failed to create capture session", e)
        } catch (e: IllegalStateException) {
            Log.e(TAG, "Session was closed before capture", e)
        }
    }

    // Захват кадра: пока не реализован
    private fun takePicture() {
        return
    }

    /**
     * Runs on the background handler for each frame the reader has ready; the conversion and
     * buffering run on the worker pool.
     */
    override fun onImageAvailable(reader: ImageReader) {
        if (!isStreaming) {
            // Images still have to be taken and closed while idle, or the reader's queue of
            // MAX_IMAGES would fill up.
            reader.acquireLatestImage()?.close()
            return
        }

        // Several queued tasks may find the same image already taken; acquireLatestImage then
        // returns null and the task ends.
        imageProcessingExecutor.execute {
            var image: Image? = null
            try {
                // acquireLatestImage drops older waiting images and returns only the newest, so
                // frames can be skipped under load.
                image = reader.acquireLatestImage() ?: return@execute

                // Only the first streamed image is checked: a pixel stride of 2 on both chroma
                // planes means interleaved chroma, 1 on both means separate planes, anything else
                // gives UNKNOWN.
                if (yuvFormat == null) {
                    val pixStride1 = image.planes[1].pixelStride
                    val pixStride2 = image.planes[2].pixelStride
                    yuvFormat = when {
                        pixStride1 == 2 && pixStride2 == 2 -> "NV21"
                        pixStride1 == 1 && pixStride2 == 1 -> "YUV420P"
                        else -> "UNKNOWN"
                    }
                    Log.d("YUV", "Detected format: $yuvFormat")
                }

                // The image is converted into a new array before the finally block closes it,
                // since an Image's plane buffers cannot be read once it is closed.
                sendImageToServer(extractNV21(image), image.width, image.height)
            } catch (e: Exception) {
                Log.e("Camera", "Image conversion failed: ${e.message}")
            } finally {
                // Runs on every path, including the null return, so no acquired image is left
                // open.
                image?.close()
            }
        }
    }
    /**
     * Copies the first width times height bytes of the luma plane; for 640x480 that is 307200
     * bytes.
     */
    private fun extractYChannel(image: Image): ByteArray {
        val yBuffer = image.planes[0].buffer
        val ySize = image.width * image.height
        val yData = ByteArray(ySize)
        yBuffer.get(yData, 0, ySize)
        return yData
    }

    /**
     * Called from the worker threads; a frame is buffered and, once 20 are waiting, the batch is
     * sent at once while the lock is still held.
     */
    private fun sendImageToServer(frameData: ByteArray, width: Int, height: Int) {
        try {
            val timestamp = System.currentTimeMillis()
            synchronized(frameBuffer) {
                // Stores its own copy, so the frame no longer depends on the array it was given.
                frameBuffer.add(RawFrame(frameData.copyOf(), width, height, timestamp))
                // sendBatchRawFrames locks frameBuffer again on the same thread; JVM monitors are
                // reentrant, so this does not deadlock.
                if (frameBuffer.size >= BATCH_SIZE) {
                    sendBatchRawFrames()
                }
            }
        } catch (e: Exception) {
            Log.e("NETWORK", "Batch preparation failed", e)
        }
    }

    /**
     * Takes the whole buffer under the lock and builds the request body outside it, so workers can
     * keep adding frames while the body is built.
     */
    private fun sendBatchRawFrames() {
        // Проверка что стриминг активен
        if (!isStreaming) return

        // A snapshot plus clear keeps each frame in exactly one batch even when workers and the
        // timer flush at the same time.
        val batch: List<RawFrame>
        synchronized(frameBuffer) {
            if (frameBuffer.isEmpty()) return
            batch = frameBuffer.toList()
            frameBuffer.clear()
        }

        // Формируем тело запроса: N в начале (4 байта big-endian)
        val baos = ByteArrayOutputStream()
        // Записываем количество кадров N
        baos.write(ByteBuffer.allocate(4).order(ByteOrder.BIG_ENDIAN).putInt(batch.size).array())

        // Every frame adds a 20-byte header before its data; 20 NV21 frames of 640x480 give 4 + 20
        // * (20 + 460800) = 9216404 bytes.
        for (f in batch) {
            // Формат кадра: [timestamp][width][height][frameSize][frameData]
            baos.write(
                ByteBuffer.allocate(8).order(ByteOrder.BIG_ENDIAN).putLong(f.timestamp)
                    .array()
            )
            baos.write(ByteBuffer.allocate(4).order(ByteOrder.BIG_ENDIAN).putInt(f.width).array())
            baos.write(
                ByteBuffer.allocate(4).order(ByteOrder.BIG_ENDIAN).putInt(f.height).array()
            )
            baos.write(
                ByteBuffer.allocate(4).order(ByteOrder.BIG_ENDIAN).putInt(f.frameData.size)
                    .array()
            )
            baos.write(f.frameData)
        }

        // The full batch is built in memory, so its size grows with BATCH_SIZE and frame size.
        val bytes = baos.toByteArray()
        val body = bytes.toRequestBody("application/octet-stream".toMediaType())

        val request = Request.Builder()
            .url(server_url + "/" + SERVER_PATH_RAW_YUV_FRAMES)
            .post(body)
            .addHeader("Content-Type", "application/octet-stream")
            .addHeader("X-YUV-Format", "NV21")
            .addHeader("token", token.toString())
            .addHeader("mobile-user-name", user.toString())
            .build()

        // Uploads are asynchronous and fire-and-forget: failures are logged and the frames are not
        // sent again.
        okHttpClient.newCall(request).enqueue(object : Callback {
            override fun onFailure(call: Call, e: IOException) {
                Log.e("NETWORK", "Batch upload failed", e)
            }

            override fun onResponse(call: Call, response: Response) {
                // Closing the response returns the connection to OkHttp's pool.
                response.close()
            }
        })
    }

    /**
     * Each close is wrapped separately, so a failure closing the session does not stop the device
     * from being closed.
     */
    private fun closeCameraSession() {
        try {
            captureSession?.close()
            captureSession = null
            isCaptureSessionClosed = true
        } catch (e: Exception) {
            Log.e(TAG, "Failed to close capture session", e)
        }

        try {
            cameraDevice?.close()
            cameraDevice = null
        } catch (e: Exception) {
            Log.e(TAG, "Failed to close camera device", e)
        }
    }

    /**
     * The camera is closed before the background thread stops, because its callbacks are posted to
     * that thread's handler.
     */
    override fun onDestroy() {
        super.onDestroy()
        closeCameraSession()
        stopBackgroundThread()
        // shutdown accepts no new tasks but lets tasks already queued finish.
        imageProcessingExecutor.shutdown()
        if (this::imageReader.isInitialized) imageReader.close()
    }

    private fun showToast(message: String) {
        runOnUiThread {
            Toast.makeText(this, message, Toast.LENGTH_SHORT).show()
        }
    }

    /**
     * Builds the same kind of session as createCaptureSession without streaming, with the preview
     * surface as its only output and automatic sensor control.
     */
    private fun createPreviewSession() {
        try {
            val surfaceTexture = textureView.surfaceTexture ?: return
            surfaceTexture.setDefaultBufferSize(1280, 720)
            val previewSurface = Surface(surfaceTexture)
            val cameraDevice = cameraDevice ?: return

            val surfaces = listOf(previewSurface)

            cameraDevice.createCaptureSession(
                surfaces,
                object : CameraCaptureSession.StateCallback() {
                    override fun onConfigured(session: CameraCaptureSession) {
                        captureSession = session
                        isCaptureSessionClosed = false

                        val captureRequestBuilder = cameraDevice.createCaptureRequest(
                            CameraDevice.TEMPLATE_PREVIEW
                        )
                        captureRequestBuilder.addTarget(previewSurface)

                        session.setRepeatingRequest(
                            captureRequestBuilder.build(),
                            null,
                            backgroundHandler
                        )
                    }

                    override fun onConfigureFailed(session: CameraCaptureSession) {
                        showToast("Capture session configuration failed")
                        isCaptureSessionClosed = true
                    }

                    override fun onClosed(session: CameraCaptureSession) {
                        super.onClosed(session)
                        isCaptureSessionClosed = true
                        onCaptureSessionClosed?.invoke()
                        onCaptureSessionClosed = null
                    }
                },
                backgroundHandler
            )
        } catch (e: CameraAccessException) {
            Log.e(TAG, "Failed to create preview session", e)
        }
    }

    /**
     * The output is the luma plane followed by alternating U and V bytes; for 640x480 that is
     * 307200 + 76800 * 2 = 460800 bytes.
     */
    private fun extractYUV420(image: Image): ByteArray {
        val width = image.width
        val height = image.height

        // Размеры плоскостей YUV 4:2:0
        val ySize = width * height
        val uvSize = width * height / 4 // U и V по четверти от Y

        // Sizing assumes even width and height, because the chroma loops cover height / 2 rows of
        // width / 2 samples.
        val yuvBytes = ByteArray(ySize + uvSize * 2)

        val yPlane = image.planes[0]
        val uPlane = image.planes[1]
        val vPlane = image.planes[2]

        var position = 0

        // Y channel
        val yBuffer = yPlane.buffer
        val yRowStride = yPlane.rowStride

        // Rows are copied one at a time because rowStride can be larger than width; the padding at
        // each row's end is skipped.
        for (r in 0 until height) {
            yBuffer.position(r * yRowStride)
            yBuffer.get(yuvBytes, position, width)
            position += width
        }

        // uPixelStride второй канал
        // vPixelStride третий канал
        // Ширина — половинная (420), но stride может быть больше
        // Нужно проверить планы, так как stride может быть выравнивание (например, 2 для NV21)
        // U and V channel
        val uBuffer = uPlane.buffer
        val vBuffer = vPlane.buffer

        val uvRowStride = uPlane.rowStride
        val uvPixelStride = uPlane.pixelStride

        Log.d("YUV", "uPixelStride=$uvPixelStride  uRowStride=$uvRowStride")
        Log.d(
            "YUV",
            "vPixelStride=${vPlane.pixelStride}  vRowStride=${vPlane.rowStride}"
        )

        // Indexed reads with uBuffer[uPos] do not move the buffer position, so each sample is read
        // at its computed offset, rowStride and pixelStride included.
        for (r in 0 until height / 2) {
            for (c in 0 until width / 2) {
                // With pixelStride 2 and rowStride 640, the sample at row 1, column 3 is read at 1
                // * 640 + 3 * 2 = 646.
                val uPos = r * uvRowStride + c * uvPixelStride
                val vPos = r * vPlane.rowStride + c * vPlane.pixelStride
                yuvBytes[position++] = uBuffer[uPos]   // U
                yuvBytes[position++] = vBuffer[vPos]   // V
            }
        }

        return yuvBytes
    }

    /**
     * Builds the luma plane followed by chroma pairs with V first and U second; a 640x480 image
     * gives 307200 + 153600 = 460800 bytes.
     */
    private fun extractNV21(image: Image): ByteArray {
        val width = image.width
        val height = image.height
        // uvSize counts both chroma channels: a quarter of the luma size each, half in total.
        val ySize = width * height
        val uvSize = width * height / 2

        val nv21 = ByteArray(ySize + uvSize)
        var pos = 0

        // NV21 формат:
        //   - Byte 0: Y (полный размер)
        //   - Byte 1: V (четный)
        //   - Byte 2: U (нечетный)
        val yPlane = image.planes[0]
        val yBuf = yPlane.buffer
        val yRowStride = yPlane.rowStride
        // The luma copy leaves pos at ySize, which is where uvPos starts for the chroma loop.
        for (row in 0 until height) {
            yBuf.position(row * yRowStride)
            yBuf.get(nv21, pos, width)
            pos += width
        }

        val uPlane = image.planes[1] // Cb
        val vPlane = image.planes[2] // Cr
        val uBuf = uPlane.buffer
        val vBuf = vPlane.buffer
        val uvRowStride = uPlane.rowStride
        val uvPixelStride = uPlane.pixelStride

        var uvPos = ySize // Начинаем после Y-плоскости

        // Each of the (height / 2) * (width / 2) steps writes two bytes; for 640x480, 240 * 320 *
        // 2 = 153600, which fills the array exactly.
        for (row in 0 until height / 2) {
            for (col in 0 until width / 2) {
                val uPos = row * uvRowStride + col * uvPixelStride
                val vPos = row * uvRowStride + col * uvPixelStride
                nv21[uvPos++] = vBuf.get(vPos)  // V (Cr)
                nv21[uvPos++] = uBuf.get(uPos)  // U (Cb)
            }
        }

        return nv21
    }

}
