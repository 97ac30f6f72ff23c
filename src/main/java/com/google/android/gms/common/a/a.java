/*
 * Keeps one lazily created instance whose four string lists are either all empty or filled by
 * splitting comma-separated values, and offers static helpers that bind and unbind Android
 * services through a Context. The four-argument bind returns false without binding when the intent
 * names a component and com.google.android.gms.common.util.b.a returns true for that component's
 * package; otherwise it returns Context.bindService's result. The three-argument bind delegates to
 * it with BIND_AUTO_CREATE. The constructor reads d() once for each instance it builds.
 */
package com.google.android.gms.common.a;

import android.annotation.SuppressLint;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

public final class a {
    private static a trackerInstance;
    private d g;
    private final List<String> d;
    private final List<String> c_3;
    private d i;
    private final List<String> e;
    private final List<String> f;
    private static final Object instanceLock;
    private static Integer cachedLogLevel;

    static {
        instanceLock = new Object();
    }

    private a() {
        // When d() matches c.b, all four lists share Collections.EMPTY_LIST and g and i stay null.
        boolean emptyLists = d() == c.b;
        if (emptyLists) {
            this.c_3 = Collections.EMPTY_LIST;
            this.d = Collections.EMPTY_LIST;
            this.e = Collections.EMPTY_LIST;
            this.f = Collections.EMPTY_LIST;
        } else {
            Object value = b.a.b.b();
            // A null value yields the empty list; otherwise the string is split on commas, so
            // "x,y" gives [x, y]. Arrays.asList returns a fixed-size list, so add and remove fail
            // on these lists.
            this.c_3 = value == null ? Collections.EMPTY_LIST : Arrays.asList(((String) value).split(","));
            value = b.a.c_3.b();
            this.d = value == null ? Collections.EMPTY_LIST : Arrays.asList(((String) value).split(","));
            value = b.a.d.b();
            this.e = value == null ? Collections.EMPTY_LIST : Arrays.asList(((String) value).split(","));
            value = b.a.e.b();
            this.f = value == null ? Collections.EMPTY_LIST : Arrays.asList(((String) value).split(","));
            // g and i are built from the same b.a.f.b() value, but as two separate objects.
            this.g = new d(b.a.f.b());
            this.i = new d(b.a.f.b());
        }
    }

    /**
     * Lazily creates the single instance under its lock, so concurrent first callers share one
     * object.
     */
    public static a a() {
        synchronized (instanceLock) {
            if (trackerInstance == null) {
                trackerInstance = new a();
            }
        }
        // Read outside the lock; once set, the instance is never reassigned here.
        return trackerInstance;
    }

    @SuppressLint(value={"UntrackedBindService"})
    public static void a(Context context, ServiceConnection serviceConnection) {
        context.unbindService(serviceConnection);
    }

    public static boolean a(Context context, Intent intent, ServiceConnection serviceConnection) {
        context.getClass().getName();
        // The service is created on bind if not running.
        return a.a(context, intent, serviceConnection, Context.BIND_AUTO_CREATE);
    }

    @SuppressLint(value={"UntrackedBindService"})
    public static boolean a(Context context, Intent intent, ServiceConnection serviceConnection, int flags) {
        ComponentName componentName = intent.getComponent();
        boolean excluded = false;
        // An implicit intent has no component, so it skips the package check and is always passed
        // to bindService.
        if (componentName != null) {
            excluded = com.google.android.gms.common.util.b.a(context, componentName.getPackageName());
        }
        if (excluded) {
            return false;
        }
        return context.bindService(intent, serviceConnection, flags);
    }

    public static void b() {
    }

    public static void c() {
    }

    /**
     * Caches the log level so the lookup runs at most once. Both paths store the same value.
     */
    private static int d() {
        if (cachedLogLevel == null) {
            try {
                cachedLogLevel = c.b;
            } catch (SecurityException securityException) {
                cachedLogLevel = c.b;
            }
        }
        return cachedLogLevel;
    }
}
