// Stand-in for the Firebase library's FirebaseInstallationsRegistrar (served only as an AAR): builds its component from a container.
package com.google.firebase.installations;

import h2.c_2;

public final class FirebaseInstallationsRegistrar {
    public final c_2 container;

    private FirebaseInstallationsRegistrar(c_2 container) {
        this.container = container;
    }

    public static Object a(c_2 container) {
        return new FirebaseInstallationsRegistrar(container);
    }
}
