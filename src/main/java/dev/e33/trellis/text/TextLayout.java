/*
 * Holds one line of text with its font size, refusing a null text.
 */
package dev.e33.trellis.text;

import java.util.Objects;

/** 一行要画的文字与字号。 */
public record TextLayout(String text, float fontSize) {

    public TextLayout {
        Objects.requireNonNull(text, "text");
    }

    /** 没有文字。 */
    public boolean isEmpty() {
        return text.isEmpty();
    }
}
