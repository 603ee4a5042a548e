/*
 * Tests GraphicOverlay on its own, with no camera or activity behind it. The cases cover which
 * words it draws from blocks added by hand, how its filters and smart mode change them, which
 * words its English model accepts, and how getTextAt and a front camera map taps and positions.
 * The overlay is laid out at 10,20 with the preview's 480x640 size, so frame and view coordinates
 * agree, and only the window coordinates that getTextAt takes carry the 10,20 offset. Drawn words
 * are read back through OcrCaptureHost.drawnTexts.
 */
package wellefen.plugin.ocr.uicamera;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.hardware.Camera;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import text.TextBlock;
import text.TextElement;
import wellefen.plugin.ocr.OcrCaptureHost;

@RunWith(RobolectricTestRunner.class)
public class GraphicOverlayTest {
    private final Context context = RuntimeEnvironment.getApplication();
    private GraphicOverlay overlay;

    /** A word in 16x32 cells; the band of the 480x640 overlay is x 48..432, y 256..384. */
    private static TextElement word(String value, int left, int top) {
        // These are the same 16x32 cells the recognizer uses, so the boxes look like its output.
        return new TextElement(value, new Rect(left, top, left + 16 * value.length(), top + 32));
    }

    /** A block of one line that holds the words. */
    private static TextBlock block(TextElement... words) {
        // Needs at least one word; the line's box is the union of its words' boxes, and its value
        // is empty.
        Rect box = new Rect(words[0].getBoundingBox());
        for (TextElement word : words) {
            box.union(word.getBoundingBox());
        }
        return new TextBlock(List.of(new TextElement("", box, List.of(words))));
    }

    /** Shows the words 80 px apart from x 60 at y 300. */
    private void show(String... values) {
        TextElement[] words = new TextElement[values.length];
        for (int i = 0; i < values.length; ++i) {
            // At 80 px apart, words of up to four characters (64 px) never touch, and y 300..332
            // lies inside the band.
            words[i] = word(values[i], 60 + 80 * i, 300);
        }
        this.overlay.addBlock(block(words));
    }

    @Before
    public void setUp() {
        this.overlay = new GraphicOverlay(this.context, null);
        // The 480x640 size matches the preview size set next, so word boxes are drawn unscaled.
        this.overlay.layout(10, 20, 490, 660);
        this.overlay.setPreviewSize(480, 640, Camera.CameraInfo.CAMERA_FACING_BACK);
    }

    @Test
    public void drawsOnlyTheElementsOverlappingTheBand() {
        // "below", at y 500..532, lies under the band's bottom edge of 384 and is not drawn.
        this.overlay.addBlock(block(word("in", 100, 300), word("below", 100, 500)));
        // "touching", at y 224..256, meets the band's top edge at 256 without crossing it, and is
        // left out.
        this.overlay.addBlock(block(word("touching", 100, 224)));
        assertEquals(List.of("in"), OcrCaptureHost.drawnTexts(this.overlay));
        assertEquals(1, this.overlay.getNumLastElements());

        this.overlay.postInvalidate();
        // postInvalidate sets the drawn count back to 0 until the next draw.
        assertEquals(0, this.overlay.getNumLastElements());
        this.overlay.clear();
        assertEquals(List.of(), OcrCaptureHost.drawnTexts(this.overlay));
    }

    @Test
    public void filtersStripDigitsKeepAlphanumericAndMatchTheWholeWord() {
        show("a1b2", "123", "x-y!");
        // Each setFilter call replaces the earlier options; "123" strips to an empty word and is
        // not drawn.
        this.overlay.setFilter(null, true, false);
        assertEquals(List.of("ab", "x-y!"), OcrCaptureHost.drawnTexts(this.overlay));
        this.overlay.setFilter(null, false, true);
        assertEquals(List.of("a1b2", "123", "xy"), OcrCaptureHost.drawnTexts(this.overlay));
        // The pattern must match the whole word: "a1b2" contains digits, but only "123" is digits
        // throughout.
        this.overlay.setFilter(Pattern.compile("\\d+"), false, false);
        assertEquals(List.of("123"), OcrCaptureHost.drawnTexts(this.overlay));
    }

    @Test
    public void smartModeWithoutAModelDrawsAWordOnceSeenBefore() {
        this.overlay.setSmart(true);
        show("cat");
        // The first draw only records "cat" as seen; drawing the same block again shows it.
        assertEquals(List.of(), OcrCaptureHost.drawnTexts(this.overlay));
        assertEquals(List.of("cat"), OcrCaptureHost.drawnTexts(this.overlay));
    }

    @Test
    public void smartModeWithAModelNeverDrawsAWordOutsideIt() {
        // The padded country still loads the English model, so the country is trimmed before use.
        this.overlay.loadModel(this.context, " en ");
        this.overlay.setSmart(true);
        show("the", "xyz");
        assertEquals(List.of("the"), OcrCaptureHost.drawnTexts(this.overlay));
        // "xyz" is not in the model, so repeated sightings never let it through.
        assertEquals(List.of("the"), OcrCaptureHost.drawnTexts(this.overlay));
    }

    @Test
    public void theEnglishModelTakesListedWordsWhateverTheirCaseOrAccents() {
        // Before any model is loaded, every word is accepted.
        assertTrue(this.overlay.isValidWord("xyz"));
        this.overlay.loadModel(this.context, "en");
        // Case and accents are ignored, so "Water", "WHICH" and "thé" are accepted. The single
        // letters "a" and "I" are listed, while "b" is not.
        for (String word : new String[]{"the", "Water", "WHICH", "thé", "a", "I"}) {
            assertTrue(word, this.overlay.isValidWord(word));
        }
        for (String word : new String[]{"xyz", "dogs", "b", ""}) {
            assertFalse(word, this.overlay.isValidWord(word));
        }

        // A country without a model is logged and leaves the loaded model as it was.
        this.overlay.loadModel(this.context, "fr");
        assertFalse(this.overlay.isValidWord("xyz"));
        GraphicOverlay fresh = new GraphicOverlay(this.context, null);
        fresh.loadModel(this.context, "fr");
        // An overlay whose only load failed keeps accepting every word.
        assertTrue(fresh.isValidWord("xyz"));
    }

    @Test
    public void getTextAtTakesWindowCoordinatesAndFiltersTheWord() {
        show("a1b", "12");
        this.overlay.setFilter(Pattern.compile("none"), true, false);
        // "a1b" is at x 60..108 and "12" at 140..172, y 300..332, in the view placed at 10,20.
        assertEquals("ab", this.overlay.getTextAt(80, 330));
        // View point 150,310 falls on "12", which strips to an empty word and gives null.
        assertNull(this.overlay.getTextAt(160, 330));
        // View y 380 lies below every word, which all end at y 332.
        assertNull(this.overlay.getTextAt(80, 400));
    }

    @Test
    public void aFrontCameraMirrorsTheWordsTheirSizeAndTaps() {
        this.overlay.setPreviewSize(480, 640, Camera.CameraInfo.CAMERA_FACING_FRONT);
        // Mirrored, "cat" lies at x 372..420 and "elephants" at 36..180, across the band's left edge.
        this.overlay.addBlock(block(word("cat", 60, 300), word("elephants", 300, 300)));
        List<String> drawn = new ArrayList<>();
        this.overlay.draw(new Canvas(Bitmap.createBitmap(480, 640, Bitmap.Config.ARGB_8888)) {
            @Override
            public void drawText(String text, float x, float y, Paint paint) {
                drawn.add(text + " at " + x + " size " + paint.getTextSize());
            }
        });
        // A mirrored left edge is 480 minus the word's right edge: 480 - 108 = 372 for "cat", and
        // 480 - 444 = 36 for "elephants". The text size is the 32-pixel cell height. "elephants"
        // is drawn though it starts left of x 48, because part of it overlaps the band.
        assertEquals(List.of("cat at 372.0 size 32.0", "elephants at 36.0 size 32.0"), drawn);
        // Window 410,330 is view point 400,310, inside the mirrored "cat" at x 372..420.
        assertEquals("cat", this.overlay.getTextAt(10 + 400, 20 + 310));
    }
}
