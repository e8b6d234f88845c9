package androidx.emoji2.text;

/** A text out-parameter: callees leave their text in b_2. */
public final class p_2 {
    public String b_2 = "";

    public p_2() {
    }

    public p_2(boolean flag) {
    }

    @Override
    public String toString() {
        return b_2;
    }
}
