/*
 * A mutable holder for one string, starting empty; toString returns the string itself, so the
 * holder can be concatenated directly.
 */
package app.response;

/** A text out-parameter: callees leave their text in it. */
public final class TextHolder {
    public String text = "";

    public TextHolder() {
    }

    public TextHolder(boolean flag) {
    }

    @Override
    public String toString() {
        return text;
    }
}
