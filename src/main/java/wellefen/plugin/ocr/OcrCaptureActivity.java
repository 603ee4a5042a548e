package wellefen.plugin.ocr;

import android.app.Activity;
import android.content.Intent;
import android.hardware.Camera;
import android.os.Bundle;
import android.util.Log;
import android.view.MotionEvent;

import java.io.IOException;
import java.util.regex.Pattern;

import camera.PreviewSize;
import text.TextBlock;
import text.TextRecognizer;
import wellefen.plugin.ocr.uicamera.CameraSource;
import wellefen.plugin.ocr.uicamera.CameraSourcePreview;
import wellefen.plugin.ocr.uicamera.GraphicOverlay;

/**
 * Text capture screen: shows the camera preview with the recognized words of the central band, and
 * returns the word that is tapped.
 */
public final class OcrCaptureActivity extends Activity {
    /** Regular expression that a whole word must match to be drawn. */
    public static final String EXTRA_PATTERN = "pattern";
    /** Boolean: digits are removed from the words. */
    public static final String EXTRA_STRIP_DIGITS = "stripDigits";
    /** Boolean: only letters and digits are kept in the words. */
    public static final String EXTRA_ALPHANUMERIC = "alphanumeric";
    /** Boolean: smart mode, see GraphicOverlay.setSmart. */
    public static final String EXTRA_SMART = "smart";
    /** Country of the language model that smart mode uses, such as "en". */
    public static final String EXTRA_COUNTRY = "country";
    /** Boolean: the overlay writes the preview and canvas sizes. */
    public static final String EXTRA_DIAGNOSTICS = "diagnostics";
    /** Result extra: the tapped word. */
    public static final String EXTRA_TEXT = "text";

    public static boolean diagnosticsShown;

    private CameraSourcePreview preview;
    private GraphicOverlay overlay;
    private CameraSource cameraSource;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setContentView(R.layout.ocr_capture);
        this.preview = this.findViewById(R.id.preview);
        this.overlay = this.findViewById(R.id.overlay);

        Intent intent = this.getIntent();
        String pattern = intent.getStringExtra(EXTRA_PATTERN);
        this.overlay.setFilter(null == pattern ? null : Pattern.compile(pattern),
                intent.getBooleanExtra(EXTRA_STRIP_DIGITS, false),
                intent.getBooleanExtra(EXTRA_ALPHANUMERIC, false));
        this.overlay.setSmart(intent.getBooleanExtra(EXTRA_SMART, false));
        String country = intent.getStringExtra(EXTRA_COUNTRY);
        if (null != country) {
            this.overlay.loadModel(this, country);
        }
        diagnosticsShown = intent.getBooleanExtra(EXTRA_DIAGNOSTICS, false);

        TextRecognizer recognizer = new TextRecognizer();
        this.cameraSource = new CameraSource(Camera.CameraInfo.CAMERA_FACING_BACK, (data, camera) -> {
            PreviewSize size = this.cameraSource.getPreviewSize();
            this.overlay.clear();
            for (TextBlock block : recognizer.detect(data, size.width(), size.height())) {
                this.overlay.addBlock(block);
            }
            this.overlay.postInvalidate();
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        try {
            this.preview.start(this.cameraSource, this.overlay, null);
        } catch (SecurityException se) {
            Log.e("OcrCaptureActivity", "Do not have permission to start the camera", se);
        } catch (IOException e) {
            Log.e("OcrCaptureActivity", "Could not start camera source.", e);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        this.preview.stop();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        this.preview.release();
    }

    /**
     * A tap on a drawn word returns it to the caller and closes the screen.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (MotionEvent.ACTION_UP == event.getAction()) {
            String word = this.overlay.getTextAt(event.getX(), event.getY());
            if (null != word) {
                this.setResult(RESULT_OK, new Intent().putExtra(EXTRA_TEXT, word));
                this.finish();
                return true;
            }
        }
        return super.onTouchEvent(event);
    }
}
