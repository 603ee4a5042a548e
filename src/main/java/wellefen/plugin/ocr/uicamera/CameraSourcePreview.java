package wellefen.plugin.ocr.uicamera;

import android.content.Context;
import android.util.AttributeSet;
import android.util.Log;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.ViewGroup;
import android.view.WindowManager;

import java.io.IOException;

/**
 * View group that shows the camera preview on a surface, scaled and cropped to fill the view.
 * <p>
 * {@code GraphicOverlay}: use it to display overlaid graphics
 */
public final class CameraSourcePreview extends ViewGroup {
    /**
     * Callback for when camera source is ready to be used
     */
    public interface OnStartedListener {
        /**
         * Called when camera source started
         */
        void onStarted();
    }

    /** Status of the camera. */
    public enum Status {
        /**
         * Initial state, and the state again after release().
         */
        none,
        /** start has been requested, the camera source starts as soon as the surface is available */
        startrequested,
        /** started state means the camera source is ready to be used */
        started,
        /** stopped state means the camera source has been stopped */
        stopped
    }

    private final Context context;
    private final SurfaceView surfaceView;
    private GraphicOverlay overlay;
    private boolean surfaceAvailable;
    private CameraSource cameraSource;
    private OnStartedListener listener;

    /**
     * Moves none → startrequested → started. stop() sets stopped and release() sets none again. A
     * start is attempted only while the status is startrequested.
     */
    private Status status;

    private class SurfaceCallback implements SurfaceHolder.Callback {
        @Override
        public void surfaceCreated(SurfaceHolder surface) {
            // This is set before starting, because startIfReady requires it.
            surfaceAvailable = true;
            // A surface callback cannot throw checked exceptions, so start failures are logged
            // here. The status then stays startrequested, so a later layout pass tries again.
            try {
                startIfReady(surface);
            } catch (SecurityException se) {
                Log.e("CameraSourcePreview", "Do not have permission to start the camera", se);
            } catch (IOException e) {
                Log.e("CameraSourcePreview", "Could not start camera source.", e);
            }
        }

        @Override
        public void surfaceDestroyed(SurfaceHolder surface) {
            // Only the flag is cleared; the camera source is left as it is.
            surfaceAvailable = false;
        }

        @Override
        public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
            // don't care
        }
    }

    public CameraSourcePreview(Context context, AttributeSet attrs) {
        super(context, attrs);

        this.context = context;
        this.status = Status.none;
        this.surfaceAvailable = false;

        this.surfaceView = new SurfaceView(context);
        this.surfaceView.getHolder().addCallback(new SurfaceCallback());
        this.addView(surfaceView);
    }

    /**
     * Rotations 0 and 180 count as portrait. Any other value, or a missing window manager, is
     * treated as landscape.
     */
    private boolean isPortraitMode() {
        WindowManager windowManager = (WindowManager) this.context.getSystemService(Context.WINDOW_SERVICE);
        if (windowManager != null) {
            int rotation = windowManager.getDefaultDisplay().getRotation();
            switch (rotation) {
                case Surface.ROTATION_0:
                case Surface.ROTATION_180:
                    return true;

                case Surface.ROTATION_90:
                case Surface.ROTATION_270:
                    return false;

                default:
                    Log.e("CameraSourcePreview", "Bad rotation value: " + rotation);
                    return false;
            }
        } else {
            Log.e("CameraSourcePreview", "windowManager is null");
            return false;
        }
    }

    /**
     * Starts only when a start was requested and the surface exists. Whichever of start(),
     * surfaceCreated or onLayout comes last does the work. If cameraSource.start throws, the
     * status stays startrequested.
     */
    private void startIfReady(SurfaceHolder surface) throws IOException {
        if (this.status == Status.startrequested && this.surfaceAvailable) {
            this.cameraSource.start(surface);
            if (this.overlay != null) {
                camera.PreviewSize size = this.cameraSource.getPreviewSize();
                if (isPortraitMode()) {
                    this.overlay.setPreviewSize(size.width(), size.height(), this.cameraSource.getCameraFacing());
                } else {
                    // width and height are swapped when not in portrait
                    this.overlay.setPreviewSize(size.height(), size.width(), this.cameraSource.getCameraFacing());
                }
                // Drops blocks found with the previous preview size so they are not drawn with the
                // new scaling.
                this.overlay.clear();
            }
            // Set before the listener runs, so the listener sees started.
            this.status = Status.started;
            if (null != this.listener) {
                this.listener.onStarted();
            }
        }
    }

    /**
     * Releases the camera source, if any, and resets the status.
     */
    public void release() {
        if (null != this.cameraSource) {
            this.cameraSource.release();
            this.status = Status.none;
            this.cameraSource = null;
        }
    }

    /**
     * Starts the current camera source, if any.
     *
     * @param listener called when the camera source is ready to go
     * @throws IOException if the camera source could not be started
     */
    public void start(OnStartedListener listener) throws IOException {
        this.listener = listener;

        // Without a camera source, only the listener is stored.
        if (null != this.cameraSource) {
            this.status = Status.startrequested;
            startIfReady(this.surfaceView.getHolder());
        }
    }

    /**
     * Starts the given camera source, stopping the previous one; if the preview was stopped, the
     * current camera source, if any, is restarted instead.
     *
     * @param cameraSource camera source to start; null stops the current one
     * @param overlay      graphic overlay to draw on top of the preview, may be null
     * @param listener     called when the camera source is ready to go
     * @throws IOException if the camera source could not be started
     */
    public void start(CameraSource cameraSource, GraphicOverlay overlay, OnStartedListener listener) throws IOException {
        this.overlay = overlay;
        // In the stopped state with a current source, the cameraSource argument is not used; the
        // current source is restarted.
        if (Status.stopped == this.status && null != this.cameraSource) {
            // just restart
            this.listener = listener;
            this.status = Status.startrequested;
            startIfReady(this.surfaceView.getHolder());
        } else {
            if (null != this.cameraSource) {
                this.stop(); // stop previous instance
            }

            this.listener = listener;

            // switching to new handler
            this.cameraSource = cameraSource;
            if (null != this.cameraSource) {
                this.status = Status.startrequested;
                startIfReady(this.surfaceView.getHolder());
            }
        }
    }

    public Status getStatus() {
        return this.status;
    }

    /**
     * Just stops the camera preview.
     * Call release() to fully release resources.
     */
    public void stop() {
        if (null != this.cameraSource) {
            this.cameraSource.stop();
            this.status = Status.stopped;
        }
    }

    /**
     * Determines preview size, used when laying out/arranging the camera preview
     */
    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        // This 240x320 fallback applies while there is no source or no preview size yet.
        int width = 240;
        int height = 320;

        if (null != this.cameraSource) {
            camera.PreviewSize size = this.cameraSource.getPreviewSize();
            if (null != size) {
                width = size.width();
                height = size.height();
            }
        }

        // swap width and height sizes when not in portrait
        if (!isPortraitMode()) {
            int temp = width;
            //noinspection SuspiciousNameCombination
            width = height;
            height = temp;
        }

        final int layoutWidth = right - left;
        final int layoutHeight = bottom - top;

        // Computes height and width for potentially doing fit width.
        int childWidth = layoutWidth;
        int childHeight = layoutHeight;
        int childXOffset = 0;
        int childYOffset = 0;
        // Example: with a 1080x1920 layout and a 480x640 portrait preview, widthRatio is 2.25 and
        // heightRatio is 3.0. The else branch gives childWidth 480*3 = 1440 and childXOffset
        // (1440-1080)/2 = 180, so 180 px is cropped from each side.
        float widthRatio = (float) layoutWidth / width;
        float heightRatio = (float) layoutHeight / height;

        // To fill the view with the camera preview, while also preserving the correct aspect ratio,
        // it is usually necessary to slightly oversize the child and to crop off portions along one
        // of the dimensions.  We scale up based on the dimension requiring the most correction, and
        // compute a crop offset for the other dimension.
        if (widthRatio > heightRatio) {
            childHeight = (int) (height * widthRatio);
            childYOffset = (childHeight - layoutHeight) / 2;
        } else {
            childWidth = (int) (width * heightRatio);
            childXOffset = (childWidth - layoutWidth) / 2;
        }

        if (null == this.overlay) {
            Log.d("CameraSourcePreview", "overlay is null!");
        } else {
            // The overlay gets the visible layout size, not the oversized child size, to place its
            // frame.
            this.overlay.setOverlaySize(layoutWidth, layoutHeight);
        }

        for (int i = 0; i < this.getChildCount(); ++i) {
            // One dimension will be cropped.  We shift child over or up by this offset and adjust
            // the size to maintain the proper aspect ratio.
            this.getChildAt(i).layout(
                    -childXOffset, -childYOffset,
                    childWidth - childXOffset, childHeight - childYOffset);
        }

        try {
            // Layout may be the first moment both the surface and the request exist, so starting
            // is retried here. Errors are logged because onLayout cannot throw checked exceptions.
            startIfReady(this.surfaceView.getHolder());
        } catch (SecurityException se) {
            Log.e("CameraSourcePreview", "Do not have permission to start the camera", se);
        } catch (IOException e) {
            Log.e("CameraSourcePreview", "Could not start camera source.", e);
        }
    }
}
