// Stand-in for the Firebase library's FirebaseAuthRegistrar (served only as an AAR): builds the auth component.
package com.google.firebase.auth;

import h2.c_2;
import h2.q_2;

/**
 * Unlike the Firebase class, this does not implement ComponentRegistrar.
 */
public final class FirebaseAuthRegistrar {
    public final q_2[] executors;
    public final c_2 container;

    private FirebaseAuthRegistrar(q_2[] executors, c_2 container) {
        this.executors = executors;
        this.container = container;
    }

    public static Object _lambda$getComponents$0(q_2 a, q_2 b, q_2 c, q_2 d, q_2 e, c_2 container) {
        return new FirebaseAuthRegistrar(new q_2[] {a, b, c, d, e}, container);
    }
}
