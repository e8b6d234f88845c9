// Stand-in for the Firebase library's ExecutorsRegistrar (served only as an AAR): three lazily created scheduled executors.
package com.google.firebase.concurrent;

import h2.m_2;

import java.util.concurrent.Executors;

public final class ExecutorsRegistrar {
    /**
     * One thread each; Firebase's own pools use more threads.
     */
    public static final m_2 a = new m_2(() -> Executors.newScheduledThreadPool(1));
    public static final m_2 b_2 = new m_2(() -> Executors.newScheduledThreadPool(1));
    public static final m_2 c = new m_2(() -> Executors.newScheduledThreadPool(1));
}
