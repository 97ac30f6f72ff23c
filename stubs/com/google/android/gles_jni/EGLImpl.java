/*
 * Stand-in for the device's EGL (the native EGLImpl of the Android framework), so that GameLoopView
 * can set up its context under Robolectric: one display and one config, contexts and surfaces with
 * new handles, and success for every call.
 */
package com.google.android.gles_jni;

import javax.microedition.khronos.egl.EGL10;
import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.egl.EGLContext;
import javax.microedition.khronos.egl.EGLDisplay;
import javax.microedition.khronos.egl.EGLSurface;

public class EGLImpl implements EGL10 {
	private final EGLDisplayImpl display = new EGLDisplayImpl(1);
	private final EGLConfigImpl config = new EGLConfigImpl(1);
	private long nextHandle = 2;
	private EGLContext currentContext = EGL_NO_CONTEXT;
	private EGLSurface currentSurface = EGL_NO_SURFACE;

	public static int getInitCount(EGLDisplay display) { return 1; }

	@Override public EGLDisplay eglGetDisplay(Object nativeDisplay) { return display; }
	@Override public boolean eglInitialize(EGLDisplay d, int[] version) {
		if (version != null) { version[0] = 1; version[1] = 4; }
		return true;
	}
	@Override public boolean eglTerminate(EGLDisplay d) { return true; }
	/**
	 * Ignores the attribute list and always yields the one config, where real EGL returns only
	 * configs that match it.
	 */
	@Override public boolean eglChooseConfig(EGLDisplay d, int[] attribs, EGLConfig[] configs, int size, int[] num) {
		return eglGetConfigs(d, configs, size, num);
	}
	@Override public boolean eglGetConfigs(EGLDisplay d, EGLConfig[] configs, int size, int[] num) {
		if (configs != null && size > 0) configs[0] = config;
		if (num != null) num[0] = 1;
		return true;
	}
	@Override public boolean eglGetConfigAttrib(EGLDisplay d, EGLConfig c, int attribute, int[] value) {
		// Every config reports 8 bits per colour channel and a 16-bit depth buffer, and 0 for
		// anything else, where real EGL reports the config's own values.
		value[0] = attribute == EGL_DEPTH_SIZE ? 16 : attribute == EGL_RED_SIZE || attribute == EGL_GREEN_SIZE
				|| attribute == EGL_BLUE_SIZE || attribute == EGL_ALPHA_SIZE ? 8 : 0;
		return true;
	}
	@Override public synchronized EGLContext eglCreateContext(EGLDisplay d, EGLConfig c, EGLContext share, int[] attribs) {
		return new EGLContextImpl(nextHandle++);
	}
	@Override public synchronized EGLSurface eglCreateWindowSurface(EGLDisplay d, EGLConfig c, Object window, int[] attribs) {
		return new EGLSurfaceImpl(nextHandle++);
	}
	@Override public synchronized EGLSurface eglCreatePbufferSurface(EGLDisplay d, EGLConfig c, int[] attribs) {
		return new EGLSurfaceImpl(nextHandle++);
	}
	@Override public synchronized EGLSurface eglCreatePixmapSurface(EGLDisplay d, EGLConfig c, Object pixmap, int[] attribs) {
		return new EGLSurfaceImpl(nextHandle++);
	}
	@Override public boolean eglMakeCurrent(EGLDisplay d, EGLSurface draw, EGLSurface read, EGLContext context) {
		currentSurface = draw;
		currentContext = context;
		return true;
	}
	@Override public EGLContext eglGetCurrentContext() { return currentContext; }
	@Override public EGLDisplay eglGetCurrentDisplay() { return display; }
	@Override public EGLSurface eglGetCurrentSurface(int readdraw) { return currentSurface; }
	@Override public boolean eglDestroyContext(EGLDisplay d, EGLContext context) { return true; }
	@Override public boolean eglDestroySurface(EGLDisplay d, EGLSurface surface) { return true; }
	@Override public boolean eglSwapBuffers(EGLDisplay d, EGLSurface surface) { return true; }
	@Override public boolean eglCopyBuffers(EGLDisplay d, EGLSurface surface, Object pixmap) { return true; }
	@Override public boolean eglQueryContext(EGLDisplay d, EGLContext context, int attribute, int[] value) { value[0] = 0; return true; }
	@Override public boolean eglQuerySurface(EGLDisplay d, EGLSurface surface, int attribute, int[] value) { value[0] = 0; return true; }
	/**
	 * Gives an empty string for every name, where real EGL returns its vendor, version and
	 * extension strings.
	 */
	@Override public String eglQueryString(EGLDisplay d, int name) { return ""; }
	@Override public int eglGetError() { return EGL_SUCCESS; }
	@Override public boolean eglReleaseThread() { return true; }
	@Override public boolean eglWaitGL() { return true; }
	@Override public boolean eglWaitNative(int engine, Object bindTarget) { return true; }
}
