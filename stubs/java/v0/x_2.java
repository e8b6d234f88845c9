// Stand-in for the RecyclerView library's adapter-helper callback (obfuscated v0.x): it records the calls it gets.
package v0;

import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;

public class x_2 {
    public final RecyclerView a;
    public final List<String> calls = new ArrayList<>();

    public x_2(RecyclerView recyclerView) {
        this.a = recyclerView;
    }

    // Told of each op as it is dispatched.
    public void a(a_2 op) {
        calls.add("dispatch " + op.a);
    }

    // Items changed.
    public void c(int start, int count) {
        calls.add("change " + start + " " + count);
    }

    // Items inserted.
    public void d(int start, int count) {
        calls.add("insert " + start + " " + count);
    }

    // Item moved.
    public void e(int from, int to) {
        calls.add("move " + from + " " + to);
    }
}
