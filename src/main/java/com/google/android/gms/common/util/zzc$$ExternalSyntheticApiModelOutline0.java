/*
 * Static, stateless helpers, so calls may come in any order; most pass their arguments straight to
 * one Android platform API: image reader and profiling trigger builders, an activity's
 * back-dispatcher lookup, a view's autofill importance setter, and a class loader.
 */
package com.google.android.gms.common.util;

import android.media.ImageReader;
import android.os.ProfilingTrigger;
import android.window.OnBackInvokedDispatcher;

import dalvik.system.DelegateLastClassLoader;

import io.flutter.embedding.android.FlutterActivity;
import io.flutter.embedding.android.FlutterView;

public final /* synthetic */ class zzc$$ExternalSyntheticApiModelOutline0 {
    /**
     * Returns the builder unbuilt, so the caller sets further options and calls build itself.
     */
    public static /* bridge */ /* synthetic */ ImageReader.Builder m(int width, int height) {
        return new ImageReader.Builder(width, height);
    }

    public static /* bridge */ /* synthetic */ ProfilingTrigger.Builder m(int triggerType) {
        return new ProfilingTrigger.Builder(triggerType);
    }

    public static /* bridge */ /* synthetic */ void m() {
    }

    public static /* bridge */ /* synthetic */ OnBackInvokedDispatcher m(FlutterActivity flutterActivity) {
        return flutterActivity.getOnBackInvokedDispatcher();
    }

    public static /* bridge */ /* synthetic */ void m(FlutterView flutterView, int mode) {
        flutterView.setImportantForAutofill(mode);
    }

    /**
     * The returned loader searches dexPath before asking parent, the reverse of the usual
     * parent-first order.
     */
    public static /* bridge */ /* synthetic */ DelegateLastClassLoader m(String dexPath, ClassLoader parent) {
        return new DelegateLastClassLoader(dexPath, parent);
    }

    public static /* bridge */ /* synthetic */ void m$1() {
    }
}
