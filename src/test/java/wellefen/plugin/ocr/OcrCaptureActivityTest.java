/*
 * Runs the capture screen under Robolectric with a registered back camera and checks the whole
 * path. A frame of text goes through the recognizer into the overlay, and a tap on a drawn word
 * comes back as the result. The tests also check that the intent extras reach the overlay's
 * filters and smart mode, and that the lifecycle moves the preview through its states.
 */
package wellefen.plugin.ocr;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowCamera;

import wellefen.plugin.ocr.uicamera.CameraSourcePreview;
import wellefen.plugin.ocr.uicamera.GraphicOverlay;

@RunWith(RobolectricTestRunner.class)
public class OcrCaptureActivityTest {

    /**
     * The order is required: the camera must be registered before setup runs onResume, and the
     * frame can only be delivered after the surface exists, because only then has
     * CameraSource.start opened the device that deliverFrame reaches.
     */
    private static ActivityController<OcrCaptureActivity> startWithFrame(Intent intent, String frame) {
        OcrCaptureHost.addBackCamera();
        ActivityController<OcrCaptureActivity> controller = Robolectric.buildActivity(OcrCaptureActivity.class, intent).setup();
        OcrCaptureHost.createSurface(controller.get().findViewById(R.id.preview));
        OcrCaptureHost.deliverFrame(controller.get(), frame);
        return controller;
    }

    @Test
    public void frameWordsAreDrawnAndATapOnOneReturnsIt() {
        Activity activity = startWithFrame(new Intent(), "cat and dog").get();
        GraphicOverlay overlay = activity.findViewById(R.id.overlay);

        // The single row sits at frame y 304..336, centred in the 640-pixel height, so all three
        // words overlap the band of y 256..384.
        assertEquals(List.of("cat", "and", "dog"), OcrCaptureHost.drawnTexts(overlay));
        assertEquals(3, overlay.getNumLastElements());

        // Preview 480x640 drawn at 320x426 from window y 50: "dog" is at x 187..219, y 252..274.
        OcrCaptureHost.tap(activity, 10, 10);
        assertFalse(activity.isFinishing());
        // In frame pixels the 11-character row starts at x (480 - 176) / 2 = 152, so "dog",
        // characters 8..11, covers x 280..328 and y 304..336. Scaled by 320/480 and shifted down
        // 50, this gives the box above, which holds 200,263.
        OcrCaptureHost.tap(activity, 200, 263);
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        assertEquals("dog", shadowOf(activity).getResultIntent().getStringExtra(OcrCaptureActivity.EXTRA_TEXT));
        assertTrue(activity.isFinishing());
    }

    @Test
    public void callerOptionsReachTheOverlay() {
        // "c4t!" loses its digit and its "!" to give "ct", "d-o-g" loses its hyphens, and "CAT"
        // fails the case-sensitive [a-z]+.
        Intent intent = new Intent()
                .putExtra(OcrCaptureActivity.EXTRA_PATTERN, "[a-z]+")
                .putExtra(OcrCaptureActivity.EXTRA_STRIP_DIGITS, true)
                .putExtra(OcrCaptureActivity.EXTRA_ALPHANUMERIC, true)
                .putExtra(OcrCaptureActivity.EXTRA_DIAGNOSTICS, true);
        Activity activity = startWithFrame(intent, "c4t! d-o-g CAT").get();

        assertTrue(OcrCaptureActivity.diagnosticsShown);
        assertEquals(List.of("ct", "dog", "preview:480,640", "canvas:320,426"), OcrCaptureHost.drawnTexts(activity.findViewById(R.id.overlay)));
    }

    @Test
    public void smartModeWithTheEnglishModelDrawsListedWordsOnly() {
        Intent intent = new Intent()
                .putExtra(OcrCaptureActivity.EXTRA_SMART, true)
                .putExtra(OcrCaptureActivity.EXTRA_COUNTRY, "en");
        // Only one frame is delivered, so "the" and "dog" are drawn on first sight because the
        // English model lists them, while "xyz" is dropped.
        Activity activity = startWithFrame(intent, "the xyz dog").get();

        assertEquals(List.of("the", "dog"), OcrCaptureHost.drawnTexts(activity.findViewById(R.id.overlay)));
    }

    @Test
    public void lifecycleStopsRestartsAndReleasesThePreview() {
        ActivityController<OcrCaptureActivity> controller = startWithFrame(new Intent(), "");
        CameraSourcePreview preview = controller.get().findViewById(R.id.preview);
        assertEquals(CameraSourcePreview.Status.started, preview.getStatus());

        controller.pause();
        assertEquals(CameraSourcePreview.Status.stopped, preview.getStatus());
        controller.resume();
        assertEquals(CameraSourcePreview.Status.started, preview.getStatus());
        controller.pause().stop().destroy();
        assertEquals(CameraSourcePreview.Status.none, preview.getStatus());
    }

    @Test
    public void withoutABackCameraTheStartIsLoggedAndStaysRequested() {
        // Removes every registered camera, so CameraSource.start finds no back-facing one and
        // throws IOException once the surface appears.
        ShadowCamera.clearCameraInfo();
        Activity activity = Robolectric.buildActivity(OcrCaptureActivity.class).setup().get();
        CameraSourcePreview preview = activity.findViewById(R.id.preview);
        OcrCaptureHost.createSurface(preview);

        assertEquals(CameraSourcePreview.Status.startrequested, preview.getStatus());
    }
}
