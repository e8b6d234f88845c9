// Stand-in for the Firebase library's FirestoreRegistrar (served only as an AAR): builds its component from a container.
package com.google.firebase.firestore;

import h2.c_2;

public final class FirestoreRegistrar {
    public final c_2 container;

    private FirestoreRegistrar(c_2 container) {
        this.container = container;
    }

    public static Object a(c_2 container) {
        return new FirestoreRegistrar(container);
    }
}
