// Stand-in for the Firebase library's FirebaseSessionsRegistrar (served only as an AAR): builds its two components from a container.
package com.google.firebase.sessions;

import h2.c_2;

public final class FirebaseSessionsRegistrar {
    public final c_2 container;
    public final int component;

    private FirebaseSessionsRegistrar(c_2 container, int component) {
        this.container = container;
        this.component = component;
    }

    public static Object a(c_2 container) {
        return new FirebaseSessionsRegistrar(container, 1);
    }

    public static Object b(c_2 container) {
        return new FirebaseSessionsRegistrar(container, 2);
    }
}
