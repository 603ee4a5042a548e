/*
 * Stand-in for the OCR library's text element, which no registry serves: a line (whose components
 * are its words) or a word (with no components), with its value and its box in frame coordinates.
 */
package text;

import android.graphics.Point;
import android.graphics.Rect;

import java.util.Collections;
import java.util.List;

public class TextElement {
    private final String value;
    private final Rect boundingBox;
    private final List<TextElement> components;

    public TextElement(String value, Rect boundingBox, List<TextElement> components) {
        this.value = value;
        this.boundingBox = boundingBox;
        this.components = components;
    }

    public TextElement(String value, Rect boundingBox) {
        this(value, boundingBox, Collections.emptyList());
    }

    public String getValue() {
        return this.value;
    }

    public Rect getBoundingBox() {
        return this.boundingBox;
    }

    public List<TextElement> getComponents() {
        return this.components;
    }

    /**
     * The four corners of the box, clockwise from the top left.
     */
    public Point[] getCornerPoints() {
        Rect box = this.boundingBox;
        return new Point[]{
                new Point(box.left, box.top), new Point(box.right, box.top),
                new Point(box.right, box.bottom), new Point(box.left, box.bottom)};
    }
}
