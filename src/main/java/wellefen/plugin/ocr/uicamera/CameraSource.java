package wellefen.plugin.ocr.uicamera;

import android.hardware.Camera;
import android.view.SurfaceHolder;

import java.io.IOException;

import camera.PreviewSize;

/**
 * Opens the camera of one facing, shows its preview on a surface and hands each preview frame on.
 */
public final class CameraSource {
    /** The preview size asked of the camera, in the sensor's landscape terms. */
    private static final int PREVIEW_WIDTH = 640;
    private static final int PREVIEW_HEIGHT = 480;

    private final int facing;
    private final Camera.PreviewCallback frameCallback;
    private Camera device;
    private PreviewSize previewSize;

    /**
     * @param facing        Camera.CameraInfo.CAMERA_FACING_BACK or CAMERA_FACING_FRONT
     * @param frameCallback gets each preview frame
     */
    public CameraSource(int facing, Camera.PreviewCallback frameCallback) {
        this.facing = facing;
        this.frameCallback = frameCallback;
    }

    /**
     * Opens the camera of this facing and starts its preview on the given surface.
     *
     * @param holder surface that shows the preview
     * @throws IOException if there is no such camera or the surface cannot show the preview
     */
    public void start(SurfaceHolder holder) throws IOException {
        Camera.CameraInfo info = new Camera.CameraInfo();
        for (int id = 0; id < Camera.getNumberOfCameras() && null == this.device; ++id) {
            Camera.getCameraInfo(id, info);
            if (info.facing == this.facing) {
                this.device = Camera.open(id);
            }
        }
        if (null == this.device) {
            throw new IOException("No camera with facing " + this.facing);
        }

        Camera.Parameters parameters = this.device.getParameters();
        parameters.setPreviewSize(PREVIEW_WIDTH, PREVIEW_HEIGHT);
        this.device.setParameters(parameters);
        Camera.Size size = this.device.getParameters().getPreviewSize();
        // Given in portrait terms, as CameraSourcePreview reads it.
        this.previewSize = new PreviewSize(size.height, size.width);

        this.device.setPreviewDisplay(holder);
        this.device.setPreviewCallback(this.frameCallback);
        this.device.startPreview();
    }

    /**
     * Stops the preview and closes the camera; start opens it again.
     */
    public void stop() {
        if (null != this.device) {
            this.device.setPreviewCallback(null);
            this.device.stopPreview();
            this.device.release();
            this.device = null;
        }
    }

    public void release() {
        this.stop();
    }

    public int getCameraFacing() {
        return this.facing;
    }

    /**
     * @return the preview size in portrait terms, or null before the first start
     */
    public PreviewSize getPreviewSize() {
        return this.previewSize;
    }
}
