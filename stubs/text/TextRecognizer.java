/*
 * Stand-in for the OCR engine, which no registry serves and which would outgrow its callers. It
 * reads no pixels: the frame's bytes are taken as UTF-8 text, one line of text per line and a blank
 * line between blocks, and the words are laid out in fixed-size character cells, with the text
 * centred in the frame's width and height.
 */
package text;

import android.graphics.Rect;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class TextRecognizer {
    /** Size of one character cell, in frame pixels. */
    public static final int CELL_WIDTH = 16;
    public static final int CELL_HEIGHT = 32;

    private static final Pattern WORD = Pattern.compile("\\S+");

    public List<TextBlock> detect(byte[] frame, int width, int height) {
        String[] rows = new String(frame, StandardCharsets.UTF_8).split("\r?\n");
        int top = (height - rows.length * CELL_HEIGHT) / 2;

        List<TextBlock> blocks = new ArrayList<>();
        List<TextElement> lines = new ArrayList<>();
        for (int row = 0; row < rows.length; ++row) {
            int left = (width - rows[row].length() * CELL_WIDTH) / 2;
            int y = top + row * CELL_HEIGHT;

            List<TextElement> words = new ArrayList<>();
            Matcher matcher = WORD.matcher(rows[row]);
            while (matcher.find()) {
                words.add(new TextElement(matcher.group(), new Rect(left + matcher.start() * CELL_WIDTH, y,
                        left + matcher.end() * CELL_WIDTH, y + CELL_HEIGHT)));
            }

            if (!words.isEmpty()) {
                Rect box = new Rect(words.get(0).getBoundingBox());
                box.union(words.get(words.size() - 1).getBoundingBox());
                lines.add(new TextElement(rows[row].trim(), box, words));
            } else if (!lines.isEmpty()) {
                blocks.add(new TextBlock(lines));
                lines = new ArrayList<>();
            }
        }
        if (!lines.isEmpty()) {
            blocks.add(new TextBlock(lines));
        }
        return blocks;
    }
}
