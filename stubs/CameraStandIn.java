/*
 * Camera stand-in: these machines have no camera, and Robolectric's camera never delivers a frame.
 * Robolectric's camera device and capture session stay; these two shadows (registered in
 * src/test/resources/robolectric.properties) add only the frames. While a repeating request runs, a
 * frame goes every 25 ms, on the session's handler, to each ImageReader surface among the request's
 * targets, until the session closes or the device starts another repeating request. The reader's
 * images get YUV_420_888 planes laid out as a phone's camera gives them: Y with pixel stride 1; V
 * and U interleaved in one block (V first), each with pixel stride 2; rows wider than the image.
 * With -Dcamera.planarChroma=true, U and V are two planes of pixel stride 1, as some phones give.
 * Frame n holds Y(row, col) = n + row + col, V(row, col) = n + row and U(row, col) = n + col + 128
 * (each & 0xff), with zeros in the padding.
 */
package stubs;

import android.hardware.camera2.CameraCaptureSession.CaptureCallback;
import android.hardware.camera2.CaptureRequest;
import android.hardware.camera2.impl.CameraCaptureSessionImpl;
import android.media.Image;
import android.os.Handler;
import android.os.Looper;
import android.view.Surface;
import java.nio.ByteBuffer;
import java.util.Collections;
import java.util.Map;
import java.util.WeakHashMap;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowCameraCaptureSessionImpl;
import org.robolectric.shadows.ShadowImageReader;
import org.robolectric.util.ReflectionHelpers;

public class CameraStandIn {
    private static final int PADDING = 64;

    /** The running repeating request of each camera device. */
    private static final Map<Object, Runnable> REPEATING =
            Collections.synchronizedMap(new WeakHashMap<>());

    @Implements(CameraCaptureSessionImpl.class)
    public static class Session extends ShadowCameraCaptureSessionImpl {
        @RealObject private CameraCaptureSessionImpl session;
        private Runnable frames;

        /**
         * This stub never calls the callback argument, unlike Android, which reports each
         * capture's start and completion to it.
         */
        @Implementation
        protected int setRepeatingRequest(CaptureRequest request, CaptureCallback callback,
                Handler handler) {
            Object device = ReflectionHelpers.getField(session, "mDeviceImpl");
            Handler target = handler != null ? handler : new Handler(Looper.myLooper());
            frames = new Runnable() {
                @Override
                public void run() {
                    if (REPEATING.get(device) != this) {
                        return;
                    }
                    for (Surface surface : request.getTargets()) {
                        if (surface.getClass().getEnclosingClass() == ShadowImageReader.class) {
                            surface.unlockCanvasAndPost(surface.lockCanvas(null));
                        }
                    }
                    target.postDelayed(this, 25);
                }
            };
            REPEATING.put(device, frames);
            target.post(frames);
            // This stub always returns 1, unlike Android, which returns a new sequence id for each
            // request.
            return 1;
        }

        @Implementation
        protected void close() {
            REPEATING.remove(ReflectionHelpers.getField(session, "mDeviceImpl"), frames);
            super.close();
        }
    }

    @Implements(className = "android.media.ImageReader$SurfaceImage")
    public static class Frame extends ShadowImageReader.ShadowSurfaceImage {
        @RealObject private Image image;
        private Image.Plane[] planes;

        @Implementation
        protected Image.Plane[] getPlanes() {
            if (planes == null) {
                int n = (int) image.getTimestamp();
                int width = getWidth();
                int height = getHeight();
                int stride = width + PADDING;
                byte[] y = new byte[stride * height];
                byte[] vu = new byte[stride * height / 2];
                for (int row = 0; row < height; row++) {
                    for (int col = 0; col < width; col++) {
                        y[row * stride + col] = (byte) (n + row + col);
                    }
                }
                for (int row = 0; row < height / 2; row++) {
                    for (int col = 0; col < width / 2; col++) {
                        vu[row * stride + 2 * col] = (byte) (n + row);
                        vu[row * stride + 2 * col + 1] = (byte) (n + col + 128);
                    }
                }
                Image.Plane u = plane(ByteBuffer.wrap(vu, 1, vu.length - 1).slice(), stride, 2);
                Image.Plane v = plane(ByteBuffer.wrap(vu, 0, vu.length - 1).slice(), stride, 2);
                if (Boolean.getBoolean("camera.planarChroma")) {
                    byte[] uBytes = new byte[vu.length / 2];
                    byte[] vBytes = new byte[vu.length / 2];
                    for (int i = 0; i < uBytes.length; i++) {
                        vBytes[i] = vu[2 * i];
                        uBytes[i] = vu[2 * i + 1];
                    }
                    u = plane(ByteBuffer.wrap(uBytes), stride / 2, 1);
                    v = plane(ByteBuffer.wrap(vBytes), stride / 2, 1);
                }
                planes = new Image.Plane[] {plane(ByteBuffer.wrap(y), stride, 1), u, v};
            }
            return planes.clone();
        }
    }

    private static Image.Plane plane(ByteBuffer buffer, int rowStride, int pixelStride) {
        return new Image.Plane() {
            @Override
            public int getRowStride() {
                return rowStride;
            }

            @Override
            public int getPixelStride() {
                return pixelStride;
            }

            @Override
            public ByteBuffer getBuffer() {
                return buffer;
            }
        };
    }
}
