/*
 * Drives the capture screen under Robolectric by doing what a device would: registering a back
 * camera, raising the preview's surface, feeding text to the camera's preview callback as a frame
 * and sending taps. drawnTexts draws the overlay onto a recording canvas and returns what was
 * written. Callers must use the helpers in that order, since a frame can only be fed after the
 * surface has started the camera. run() strings them together from -D system properties, saves the
 * overlay's drawing as target/ocr-capture.png and prints the tapped word.
 */
package wellefen.plugin.ocr;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.hardware.Camera;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.util.ReflectionHelpers;

import wellefen.plugin.ocr.uicamera.CameraSourcePreview;
import wellefen.plugin.ocr.uicamera.GraphicOverlay;

/**
 * Runs the capture screen in its host, Robolectric, doing the host's part: a back camera, the
 * surface, frames and a tap. Not part of the normal test run; the README shows its -D options.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class OcrCaptureHost {

    /** Registers a back camera with Robolectric's camera shadow. */
    public static void addBackCamera() {
        // Registered under id 0, the first id CameraSource.start checks as it walks
        // Camera.getNumberOfCameras looking for the back facing.
        Camera.CameraInfo info = new Camera.CameraInfo();
        info.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
        ShadowCamera.addCameraInfo(0, info);
    }

    /** Creates the preview's surface through the surface view's fake holder callbacks. */
    public static void createSurface(CameraSourcePreview preview) {
        // The cast assumes the preview's first child is its SurfaceView, the same child whose
        // bounds the layout test reads.
        SurfaceView surfaceView = (SurfaceView) preview.getChildAt(0);
        SurfaceHolder holder = surfaceView.getHolder();
        // Robolectric does not create the surface by itself, so each holder callback's
        // surfaceCreated is called here; this is what lets a start that waits for the surface go
        // ahead.
        for (SurfaceHolder.Callback callback : shadowOf(surfaceView).getFakeSurfaceHolder().getCallbacks()) {
            callback.surfaceCreated(holder);
        }
        // Runs whatever the callbacks posted to the main thread before the caller inspects the
        // preview.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Delivers the text as a camera frame to the activity's camera. */
    public static void deliverFrame(Activity activity, String text) {
        // Both fields are private and read by reflection: the activity's CameraSource, then its
        // open Camera, which stays null until the surface has let the source start.
        Camera camera = ReflectionHelpers.getField(ReflectionHelpers.getField(activity, "cameraSource"), "device");
        // The bytes reach the activity's callback, whose recognizer reads them as UTF-8 lines of
        // text rather than pixels.
        shadowOf(camera).invokePreviewCallback(text.getBytes(StandardCharsets.UTF_8));
        // Lets the overlay's postInvalidate and any other posted work run before the caller checks
        // the result.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Taps the screen at window coordinates. */
    public static void tap(Activity activity, float x, float y) {
        long now = SystemClock.uptimeMillis();
        // A down then an up at the same point and time; the activity acts on the up event only.
        activity.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        activity.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, x, y, 0));
    }

    /** Draws the overlay and returns the texts it wrote. */
    public static List<String> drawnTexts(GraphicOverlay overlay) {
        List<String> texts = new ArrayList<>();
        // The bitmap takes the overlay's size, so the overlay must already be laid out, since
        // createBitmap throws for a zero width or height. Only this drawText overload is recorded.
        overlay.draw(new Canvas(Bitmap.createBitmap(overlay.getWidth(), overlay.getHeight(), Bitmap.Config.ARGB_8888)) {
            @Override
            public void drawText(String text, float x, float y, Paint paint) {
                texts.add(text);
            }
        });
        return texts;
    }

    @Test
    public void run() throws Exception {
        // Boolean.getBoolean is true only when the named system property equals "true", ignoring
        // case, so an unset flag sends false.
        Intent intent = new Intent(Intent.ACTION_MAIN)
                .putExtra(OcrCaptureActivity.EXTRA_STRIP_DIGITS, Boolean.getBoolean("ocr.stripDigits"))
                .putExtra(OcrCaptureActivity.EXTRA_ALPHANUMERIC, Boolean.getBoolean("ocr.alphanumeric"))
                .putExtra(OcrCaptureActivity.EXTRA_SMART, Boolean.getBoolean("ocr.smart"))
                .putExtra(OcrCaptureActivity.EXTRA_DIAGNOSTICS, Boolean.getBoolean("ocr.diagnostics"));
        if (null != System.getProperty("ocr.pattern")) {
            intent.putExtra(OcrCaptureActivity.EXTRA_PATTERN, System.getProperty("ocr.pattern"));
        }
        if (null != System.getProperty("ocr.country")) {
            intent.putExtra(OcrCaptureActivity.EXTRA_COUNTRY, System.getProperty("ocr.country"));
        }

        addBackCamera();
        Activity activity = Robolectric.buildActivity(OcrCaptureActivity.class, intent).setup().get();
        createSurface(activity.findViewById(R.id.preview));
        // Twice, so that smart mode sees the words again.
        deliverFrame(activity, System.getProperty("ocr.text", ""));
        deliverFrame(activity, System.getProperty("ocr.text", ""));

        GraphicOverlay overlay = activity.findViewById(R.id.overlay);
        // Unlike drawnTexts this draws onto a real canvas, which the NATIVE graphics mode renders
        // into actual pixels for the PNG.
        Bitmap bitmap = Bitmap.createBitmap(overlay.getWidth(), overlay.getHeight(), Bitmap.Config.ARGB_8888);
        overlay.draw(new Canvas(bitmap));
        // The path is relative to the working directory, and FileOutputStream throws if no target
        // directory exists there.
        try (FileOutputStream out = new FileOutputStream("target/ocr-capture.png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        int[] xy = new int[2];
        // Window position of the overlay's corner, needed to turn a point in the picture into the
        // window coordinates that ocr.tapX and ocr.tapY must give.
        overlay.getLocationInWindow(xy);
        System.out.println("overlay at " + xy[0] + "," + xy[1] + " size " + overlay.getWidth() + "x" + overlay.getHeight()
                + ", words drawn: " + overlay.getNumLastElements() + ", picture: target/ocr-capture.png");

        if (null != System.getProperty("ocr.tapX")) {
            // ocr.tapY must be set whenever ocr.tapX is, since Float.parseFloat throws on a null
            // string.
            tap(activity, Float.parseFloat(System.getProperty("ocr.tapX")), Float.parseFloat(System.getProperty("ocr.tapY")));
            // When the tap hits no word, no result intent is set and the word prints as null.
            System.out.println("result code " + shadowOf(activity).getResultCode() + ", word: "
                    + (null == shadowOf(activity).getResultIntent() ? null
                    : shadowOf(activity).getResultIntent().getStringExtra(OcrCaptureActivity.EXTRA_TEXT)));
        }
    }
}
