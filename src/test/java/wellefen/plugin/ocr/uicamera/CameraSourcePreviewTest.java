/*
 * Checks how CameraSourcePreview starts its camera source: a start waits for the surface, a
 * stopped preview restarts its own source, a new source replaces the running one, and the layout
 * scales the portrait preview to fill the view. The preview and sources are built without an
 * activity, and the sources get no frame callback. The started counter records how often the
 * preview runs the callback passed to start.
 */
package wellefen.plugin.ocr.uicamera;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import android.graphics.Rect;
import android.hardware.Camera;
import android.view.View;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import wellefen.plugin.ocr.OcrCaptureHost;

@RunWith(RobolectricTestRunner.class)
public class CameraSourcePreviewTest {
    private final CameraSourcePreview preview = new CameraSourcePreview(RuntimeEnvironment.getApplication(), null);
    private final CameraSource source = new CameraSource(Camera.CameraInfo.CAMERA_FACING_BACK, null);
    private int started;

    @Before
    public void setUp() {
        OcrCaptureHost.addBackCamera();
    }

    @Test
    public void whicheverComesLastOfStartAndSurfaceStartsTheCamera() throws Exception {
        // Without a surface the start is only recorded: the status is startrequested and the
        // callback has not run.
        this.preview.start(this.source, null, () -> this.started++);
        assertEquals(CameraSourcePreview.Status.startrequested, this.preview.getStatus());
        assertEquals(0, this.started);

        // Raising the surface completes the pending start, and the callback runs once.
        OcrCaptureHost.createSurface(this.preview);
        assertEquals(CameraSourcePreview.Status.started, this.preview.getStatus());
        assertEquals(1, this.started);
    }

    @Test
    public void aStoppedPreviewRestartsItsOwnSourceUntilReleased() throws Exception {
        OcrCaptureHost.createSurface(this.preview);
        this.preview.start(this.source, null, null);
        this.preview.stop();
        assertEquals(CameraSourcePreview.Status.stopped, this.preview.getStatus());

        CameraSource other = new CameraSource(Camera.CameraInfo.CAMERA_FACING_BACK, null);
        this.preview.start(other, null, null);
        // The status is started, yet other's preview size stays null, so other was never started;
        // the stopped preview restarted this.source instead.
        assertEquals(CameraSourcePreview.Status.started, this.preview.getStatus());
        assertNull(other.getPreviewSize());

        this.preview.stop();
        // Calling start with only a callback restarts the source the preview already holds.
        this.preview.start(() -> this.started++);
        assertEquals(CameraSourcePreview.Status.started, this.preview.getStatus());
        assertEquals(1, this.started);

        this.preview.release();
        assertEquals(CameraSourcePreview.Status.none, this.preview.getStatus());
        // After release nothing starts any more: the status stays none and the counter stays at 1.
        this.preview.start(() -> this.started++);
        assertEquals(CameraSourcePreview.Status.none, this.preview.getStatus());
        assertEquals(1, this.started);
    }

    @Test
    public void aNewSourceStopsTheStartedOneAndStartsAfterANullOne() throws Exception {
        OcrCaptureHost.createSurface(this.preview);
        this.preview.start(this.source, null, null);
        this.preview.start(new CameraSource(Camera.CameraInfo.CAMERA_FACING_BACK, null), null, null);
        // Starting a new source while one runs stops the old one, whose camera is released and its
        // device field set back to null.
        assertNull(ReflectionHelpers.getField(this.source, "device"));

        // After a start with a null source, the next start opens this.source again, and its device
        // is set.
        this.preview.start(null, null, null);
        this.preview.start(this.source, null, null);
        assertEquals(CameraSourcePreview.Status.started, this.preview.getStatus());
        assertNotNull(ReflectionHelpers.getField(this.source, "device"));
    }

    @Test
    public void layoutFillsTheViewAndCropsOneSide() throws Exception {
        OcrCaptureHost.createSurface(this.preview);
        this.preview.start(this.source, null, null);
        View child = this.preview.getChildAt(0);

        // The 480x640 portrait preview in 1080x1920: 180 px cropped left and right.
        this.preview.layout(0, 0, 1080, 1920);
        // The preview is 480x640 because CameraSource asks for 640x480 and swaps it into portrait
        // terms. The scale is the larger of 1080/480 = 2.25 and 1920/640 = 3, so the child is
        // 1440x1920, centred across the width.
        assertEquals(new Rect(-180, 0, 1260, 1920),
                new Rect(child.getLeft(), child.getTop(), child.getRight(), child.getBottom()));
        // In 1000x1000: 166 px cropped top and bottom.
        this.preview.layout(0, 0, 1000, 1000);
        // Here the larger scale is 1000/480, about 2.083, giving a child about 1000x1333 whose
        // extra 333 pixels are split above and below.
        assertEquals(new Rect(0, -166, 1000, 1167),
                new Rect(child.getLeft(), child.getTop(), child.getRight(), child.getBottom()));
    }
}
