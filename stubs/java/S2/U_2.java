// Stand-in for a Firebase sessions component (obfuscated S2.U) built from its five dependencies.
package S2;

public final class U_2 {
    public final Z1.f_2 app;
    public final J2.e_2 installations;
    public final W2.j_2 store;
    public final l listener;
    public final c3.i_2 context;

    public U_2(Z1.f_2 app, J2.e_2 installations, W2.j_2 store, l listener, c3.i_2 context) {
        this.app = app;
        this.installations = installations;
        this.store = store;
        this.listener = listener;
        this.context = context;
    }
}
