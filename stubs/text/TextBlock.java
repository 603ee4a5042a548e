/*
 * Stand-in for the OCR library's text block, which no registry serves: a paragraph of lines, each a
 * TextElement whose components are its words.
 */
package text;

import android.graphics.Rect;

import java.util.List;

public class TextBlock {
    private final List<TextElement> lines;

    public TextBlock(List<TextElement> lines) {
        this.lines = lines;
    }

    public List<TextElement> getLines() {
        return this.lines;
    }

    /**
     * The box that holds every line.
     */
    public Rect getBoundingBox() {
        Rect box = new Rect(this.lines.get(0).getBoundingBox());
        for (TextElement line : this.lines) {
            box.union(line.getBoundingBox());
        }
        return box;
    }
}
