package wellefen.plugin.ocr.uicamera;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.RectF;
import android.hardware.Camera;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;

import java.io.ObjectInputStream;
import java.text.Normalizer;
import java.util.HashSet;
import java.util.Set;
import java.util.regex.Pattern;

import wellefen.plugin.ocr.OcrCaptureActivity;

import text.TextBlock;
import text.TextElement;

/**
 * View drawn on top of the camera preview, draws the recognized words inside the
 * central area and the frame of that area
 */
public final class GraphicOverlay extends View {
    /**
     * Guards blocks, the preview size and the camera facing, which onDraw and getTextAt read
     * together.
     */
    private final Object lock = new Object();
    private final Set<TextBlock> blocks;
    private final Set<String> ignoredWords;

    private static Paint strokePaint;
    private static Paint fillPaint;
    private static Paint textPaint;
    private static Paint debugPaint;

    static final RectF scratchRectF = new RectF();
    static final Rect scratchRect = new Rect();

    /**
     * All three are null while no language model is loaded; loadModel assigns them together.
     */
    HashSet<String> prefixSet;
    HashSet<String> middleSet;
    HashSet<String> wordSet;

    /** For the front camera, the x coordinates are mirrored. */
    private int cameraFacing;
    /**
     * Recomputed in onDraw from the canvas and preview sizes. They stay at their last value,
     * initially 1.0, while the preview size is zero.
     */
    private float scaleFactorX, scaleFactorY;
    private int previewWidth, previewHeight;
    private int overlayWidth, overlayHeight;
    private Pattern filterPattern;
    private boolean smartEnabled;
    private boolean stripDigits;
    private boolean keepAlphanumeric;

    /**
     * Number of elements drawBlock painted; postInvalidate resets it.
     */
    private int numLastElements;
    private final Paint boxPaint;

    public GraphicOverlay(Context context, AttributeSet attrs) {
        super(context, attrs);

        this.scaleFactorX = this.scaleFactorY = 1.0f;
        this.cameraFacing = Camera.CameraInfo.CAMERA_FACING_BACK;
        this.blocks = new HashSet<>();
        this.ignoredWords = new HashSet<>();
        this.smartEnabled = false;
        this.stripDigits = false;
        this.keepAlphanumeric = false;
        this.numLastElements = 0;

        strokePaint = new Paint();
        strokePaint.setColor(Color.BLACK);
        strokePaint.setStyle(Paint.Style.STROKE);
        strokePaint.setStrokeWidth(4.0f);

        fillPaint = new Paint();
        fillPaint.setColor(Color.WHITE);
        fillPaint.setStyle(Paint.Style.FILL);

        textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        textPaint.setColor(Color.BLACK);

        debugPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        debugPaint.setColor(Color.BLACK);
        debugPaint.setTextSize(32.0f);

        this.boxPaint = new Paint();
        // 2 dp, but never thinner than 1 px.
        float strokeWidth = 2.0f * this.getResources().getDisplayMetrics().density;
        if (strokeWidth < 1.0f) {
            strokeWidth = 1.0f;
        }
        this.boxPaint.setStrokeWidth(strokeWidth);
        this.boxPaint.setColor(Color.GREEN);
        this.boxPaint.setStyle(Paint.Style.STROKE);
    }

    /**
     * Removes all text blocks from the list of words.
     */
    public void clear() {
        synchronized (this.lock) {
            this.blocks.clear();
        }
    }

    /**
     * Adds a text block to the set of blocks
     *
     * @param block block to add
     */
    public void addBlock(TextBlock block) {
        synchronized (this.lock) {
            this.blocks.add(block);
        }
    }

    /**
     * Checks a word against the loaded language model, if available
     *
     * @param word unchecked word
     * @return true if the word is considered to be correct, false otherwise
     */
    public boolean isValidWord(String word) {
        // Without a model, every word is accepted.
        if (null == this.prefixSet) {
            return true;
        }

        // NFD splits letters from their combining marks, which are then dropped, so "É" becomes
        // "e". This matches the lowercase, unaccented model that loadModel requires. The leading
        // "^" marks the start of the word.
        word = Normalizer.normalize(word.toLowerCase(), Normalizer.Form.NFD).replaceAll("\\p{M}", "");
        word = "^" + word;

        int length = word.length();
        // Only an empty input gives length 1 here.
        if (length < 2) {
            return false;
        }
        int offset = 0;
        // A one-letter word skips the chunk walk and is looked up as "^x".
        if (2 < length) {
            String init = word.substring(0, 3);
            if (!this.prefixSet.contains(init)) {
                return this.wordSet.contains(word);
            }
            offset = 2;
        }

        // Walks 3-char chunks that overlap by one char. Example "^cats": the prefix "^ca" is found
        // and offset is 2. If "ats" is in middleSet, offset becomes 4 and the gist is "s";
        // otherwise the gist is "ats".
        while (offset + 3 <= length && this.middleSet.contains(word.substring(offset, offset + 3))) {
            offset += 2;
        }

        String gist = word.substring(offset);
        return this.wordSet.contains(gist);
    }

    /**
     * Returns true if the tap was on the text block
     *
     * @param x     tap x-coordinate
     * @param y     tap y-coordinate
     * @param block the text block
     * @return true if the tap was on the text block
     */
    public boolean isBlockAt(float x, float y, TextBlock block) {
        Rect rect = block.getBoundingBox();

        // The comparisons are strict, so a tap exactly on an edge misses. Mirrored x swaps the sides.
        return (Math.min(this.scaleX(rect.left), this.scaleX(rect.right)) < x)
                && (Math.max(this.scaleX(rect.left), this.scaleX(rect.right)) > x) &&
                (this.scaleY(rect.top) < y) && (this.scaleY(rect.bottom) > y);
    }

    /**
     * Draw the elements of the given text block that intersect the bounds on the supplied canvas.
     *
     * @param canvas draw canvas instance
     * @param bounds area in which elements are drawn
     * @param block  text block
     */
    public void drawBlock(Canvas canvas, Rect bounds, TextBlock block) {
        final StringBuilder builder = new StringBuilder();

        for (TextElement line : block.getLines()) {
            for (TextElement element : line.getComponents()) {
                // One shared static rect is reused for every element, so onDraw allocates none.
                RectF rect = GraphicOverlay.scratchRectF;
                rect.set(element.getBoundingBox());
                rect.left = scaleX(rect.left);
                rect.top = scaleY(rect.top);
                rect.right = scaleX(rect.right);
                rect.bottom = scaleY(rect.bottom);
                rect.sort(); // mirrored x swaps left and right

                // The overlap test is strict, so elements that only touch the bounds are skipped.
                if (!(bounds.left < rect.right
                        && rect.left < bounds.right
                        && bounds.top < rect.bottom
                        && rect.top < bounds.bottom)) {
                    continue;
                }

                String elementText = element.getValue();

                // If filtering leaves nothing, the element is skipped.
                if (this.stripDigits || this.keepAlphanumeric) {
                    builder.setLength(0);
                    int textLength = elementText.length();

                    for (int i = 0; i < textLength; ++i) {
                        char character = elementText.charAt(i);
                        if (this.stripDigits && Character.isDigit(character)) {
                            continue;
                        }
                        if (this.keepAlphanumeric && !Character.isLetterOrDigit(character)) {
                            continue;
                        }
                        builder.append(character);
                    }
                    if (0 == builder.length()) {
                        continue;
                    }
                    elementText = builder.toString();
                }

                // matches() requires the whole filtered text to match, not just a part.
                if (null != this.filterPattern) {
                    if (!this.filterPattern.matcher(elementText).matches()) {
                        continue;
                    }
                }

                // without a model a word is drawn only once it has been seen before
                if (this.smartEnabled
                        && (null == this.prefixSet || !this.isValidWord(elementText))
                        && (null != this.prefixSet || !this.ignoredWords.contains(elementText))) {
                    // With a model, words failing isValidWord are skipped every time and still
                    // added here. ignoredWords is only consulted when no model is loaded.
                    this.ignoredWords.add(elementText);
                    continue;
                }

                // Uses corner points 0, 1 and 3, so the array needs at least four points.
                Point[] p = element.getCornerPoints();
                float left = this.scaleX(p[0].x);
                float top = this.scaleY(p[0].y);
                float right = this.scaleX(p[1].x);
                float bottom = this.scaleY(p[3].y);

                // The white fill hides the camera image under the redrawn text.
                canvas.drawRect(rect, fillPaint);

                // Text size comes from the area per character. A 200x40 box with 4 chars gives
                // sqrt(200*40/4*2) = sqrt(4000) ≈ 63.
                float textSize = (float) Math.sqrt(Math.abs(right - left) * (bottom - top) / elementText.length() * 2.0f);
                textPaint.setTextSize(textSize);
                canvas.drawText(elementText, rect.left, rect.bottom, textPaint);

                this.numLastElements++;
            }
        }
    }

    /**
     * Looks for text in the set of blocks, and returns the specific 'word' at the given coordinates, or null if there is none.
     *
     * @param x window x-coordinate
     * @param y window y-coordinate
     * @return String at x,y. If not found, return null
     */
    public String getTextAt(float x, float y) {
        synchronized (this.lock) {
            // Converts window coordinates to this view's coordinates.
            int[] xy = new int[2];
            this.getLocationInWindow(xy);

            // HashSet order is unspecified, so where blocks overlap, either one may be returned.
            for (TextBlock block : this.blocks) {
                if (this.isBlockAt(x - xy[0], y - xy[1], block)) {
                    return this.getTextIn(x - xy[0], y - xy[1], block);
                }
            }
            return null;
        }
    }

    /**
     * Looks for text in the text block, and returns the specific 'word' at the given coordinates,
     * or null if there is none.
     *
     * @param x     offset x
     * @param y     offset y
     * @param block block with text
     * @return specific string. If not found, return null
     */
    public String getTextIn(float x, float y, TextBlock block) {
        // Applies the same digit and alphanumeric filtering as drawBlock, but neither the pattern
        // nor the smart check. An element that filters to empty is passed over and the search goes
        // on.
        for (TextElement line : block.getLines()) {
            for (TextElement element : line.getComponents()) {
                RectF rect = new RectF(element.getBoundingBox());
                rect.left = this.scaleX(rect.left);
                rect.top = this.scaleY(rect.top);
                rect.right = this.scaleX(rect.right);
                rect.bottom = this.scaleY(rect.bottom);
                rect.sort(); // mirrored x swaps left and right
                if (rect.left < x && rect.right > x && rect.top < y && rect.bottom > y) {
                    String elementText = element.getValue();

                    if (this.stripDigits || this.keepAlphanumeric) {
                        StringBuilder builder = new StringBuilder();
                        int textLength = elementText.length();

                        for (int i = 0; i < textLength; ++i) {
                            char character = elementText.charAt(i);
                            if (this.stripDigits && Character.isDigit(character)) {
                                continue;
                            }
                            if (this.keepAlphanumeric && !Character.isLetterOrDigit(character)) {
                                continue;
                            }
                            builder.append(character);
                        }

                        if (0 == builder.length()) {
                            continue;
                        }
                        elementText = builder.toString();
                    }
                    return elementText;
                }
            }
        }
        return null;
    }

    /**
     * Returns how many elements were painted since the last postInvalidate().
     *
     * @return count of painted elements
     */
    public int getNumLastElements() {
        return this.numLastElements;
    }

    /**
     * Block-level form of the overlap test in drawBlock, in view coordinates.
     */
    public boolean overlapsBlock(Rect bounds, TextBlock block) {
        Rect blockRect = block.getBoundingBox();

        float left = Math.min(this.scaleX(blockRect.left), this.scaleX(blockRect.right));
        float top = this.scaleY(blockRect.top);
        float right = Math.max(this.scaleX(blockRect.left), this.scaleX(blockRect.right));
        float bottom = this.scaleY(blockRect.bottom);

        return bounds.left < right && left < bounds.right && bounds.top < bottom && top < bounds.bottom;
    }

    /*
     * Loads the language model from the assets; on any failure the models stay null.
     */
    public void loadModel(Context context, String country) {
        // Example: country " de " gives "modl2_de.ser". A null country throws here, outside the
        // try.
        String fileName = "modl2_" + country.trim() + ".ser";
        try {
            // If the asset cannot be opened, the exception comes before the reset below, so a
            // previously loaded model stays.
            try (ObjectInputStream stream = new ObjectInputStream(context.getAssets().open(fileName))) {
                // resetting actual models
                prefixSet = null;
                middleSet = null;
                wordSet = null;

                String signature = (String) stream.readObject();
                if (!signature.startsWith("model|v2|")) {
                    Log.d("GraphicOverlay", "invalid signature in " + fileName);
                    return; // exit. Models will remain null
                }

                HashSet<String> auxPrefix = (HashSet<String>) stream.readObject();
                HashSet<String> auxMiddle = (HashSet<String>) stream.readObject();
                HashSet<String> auxWord = (HashSet<String>) stream.readObject();

                // Skips the 9 chars of "model|v2|". The rest must read "<chunk>|<flags>|...". A
                // missing "|" throws, is caught below, and leaves the models null.
                String parameters = signature.substring(9);
                int delim = parameters.indexOf("|");
                String chunkLength = parameters.substring(0, delim);

                // Chunk length must be 3 to match the 3-char chunks used in isValidWord.
                if (!chunkLength.equals(String.valueOf(3))) {
                    Log.d("GraphicOverlay", "model ignored: chunk length <> 3");
                    return; // exit. Models will remain null
                }

                String flags = parameters.substring(delim + 1, parameters.indexOf("|", delim + 1));

                // The flags must contain "l" and "u", matching the lowercasing and mark stripping
                // in isValidWord.
                if (!flags.contains("l")) {
                    Log.d("GraphicOverlay", "model ignored, lowercase should be: true");
                    return;
                } else if (!flags.contains("u")) {
                    Log.d("GraphicOverlay", "model ignored, unAccent should be: true");
                    return;
                }

                // models have been successfully loaded
                this.prefixSet = auxPrefix;
                this.middleSet = auxMiddle;
                this.wordSet = auxWord;
                Log.d("GraphicOverlay", "language model correctly loaded");
            }
        } catch (Exception exc) {
            // Any failure, such as a missing asset, a bad cast or a short stream, is only logged.
            Log.d("GraphicOverlay", "loadModel", exc);
        }
    }

    /**
     * Updates the camera preview's dimensions, used to calculate the scaling needed
     *
     * @param previewWidth  width
     * @param previewHeight height
     * @param facing        camera facing
     */
    public void setPreviewSize(int previewWidth, int previewHeight, int facing) {
        synchronized (this.lock) {
            // Written under the lock because onDraw reads these values.
            this.previewWidth = previewWidth;
            this.previewHeight = previewHeight;
            this.cameraFacing = facing;
        }
        this.postInvalidate();
    }

    public void setFilter(Pattern pattern, boolean stripDigits, boolean keepAlphanumeric) {
        this.filterPattern = pattern;
        this.stripDigits = stripDigits;
        this.keepAlphanumeric = keepAlphanumeric;
    }

    public void setOverlaySize(int width, int height) {
        this.overlayWidth = width;
        this.overlayHeight = height;
    }

    protected float scaleX(float horizontal) {
        // The front camera mirrors x. With width 1080 and scale 2.25, x=100 maps to 225, mirrored
        // to 1080-225 = 855.
        if (Camera.CameraInfo.CAMERA_FACING_FRONT == this.cameraFacing) {
            return this.getWidth() - (horizontal * this.scaleFactorX);
        } else {
            return horizontal * this.scaleFactorX;
        }
    }

    protected float scaleY(float vertical) {
        return vertical * this.scaleFactorY;
    }

    /**
     * Draws the recognized words inside the central area and the frame of that area
     *
     * @param canvas draw canvas instance
     */
    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        synchronized (this.lock) {
            if ((0 != this.previewWidth) && (0 != this.previewHeight)) {
                this.scaleFactorX = (float) canvas.getWidth() / this.previewWidth;
                this.scaleFactorY = (float) canvas.getHeight() / this.previewHeight;
            }

            Rect bounds = GraphicOverlay.scratchRect;
            // The band spans 10–90% of the width and 40–60% of the height. A 1080x1920 canvas
            // gives (108,768)–(972,1152). Multiplying before dividing keeps integer precision.
            bounds.left = canvas.getWidth() * 10 / 100;
            bounds.top = canvas.getHeight() * 40 / 100;
            bounds.right = canvas.getWidth() * 90 / 100;
            bounds.bottom = canvas.getHeight() * 60 / 100;

            for (TextBlock block : this.blocks) {
                if (this.overlapsBlock(bounds, block)) {
                    this.drawBlock(canvas, bounds, block);
                }
            }

            // The drawn frame uses the overlay size centered in the canvas. It matches the
            // selection band above only when the overlay and canvas sizes are equal.
            bounds.left = this.overlayWidth * 10 / 100 + (canvas.getWidth() - this.overlayWidth) / 2;
            bounds.top = this.overlayHeight * 40 / 100 + (canvas.getHeight() - this.overlayHeight) / 2;
            bounds.right = this.overlayWidth * 90 / 100 + (canvas.getWidth() - this.overlayWidth) / 2;
            bounds.bottom = this.overlayHeight * 60 / 100 + (canvas.getHeight() - this.overlayHeight) / 2;

            canvas.drawRect(bounds, this.boxPaint);

            if (OcrCaptureActivity.diagnosticsShown) {
                canvas.drawText("preview:" + this.previewWidth + "," + this.previewHeight, 16.0f, this.overlayHeight - 96.0f, GraphicOverlay.debugPaint);
                canvas.drawText("canvas:" + canvas.getWidth() + "," + canvas.getHeight(), 16.0f, this.overlayHeight - 64.0f, GraphicOverlay.debugPaint);
            }
        }
    }

    /**
     * Resets the count of painted elements before invalidating the view.
     */
    @Override
    public void postInvalidate() {
        // Reset before invalidating so that getNumLastElements counts only the next draw.
        this.numLastElements = 0;
        super.postInvalidate();
    }

    public void setSmart(boolean smart) {
        this.smartEnabled = smart;
    }
}
