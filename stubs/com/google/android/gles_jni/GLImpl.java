/*
 * Stand-in for the device's OpenGL ES renderer (the native GLImpl of the Android framework), so
 * that GlCanvas's GL calls run under Robolectric: every call does nothing, names come from a
 * counter, and glReadPixels leaves the caller's buffer as it is. Made by reflection over the
 * GL10, GL10Ext, GL11, GL11Ext and GL11ExtensionPack interfaces.
 */
package com.google.android.gles_jni;

import java.nio.*;
import javax.microedition.khronos.opengles.*;

public class GLImpl implements GL10, GL10Ext, GL11, GL11Ext, GL11ExtensionPack {
	/**
	 * One counter serves buffers, textures, framebuffers and renderbuffers, and deleting never
	 * frees a name. Real GL names each kind separately and may reuse names it has freed.
	 */
	private int nextName = 1;

	@Override public void glActiveTexture(int a0) { }
	@Override public void glAlphaFunc(int a0, float a1) { }
	@Override public void glAlphaFuncx(int a0, int a1) { }
	@Override public void glBindBuffer(int a0, int a1) { }
	@Override public void glBindFramebufferOES(int a0, int a1) { }
	@Override public void glBindRenderbufferOES(int a0, int a1) { }
	@Override public void glBindTexture(int a0, int a1) { }
	@Override public void glBlendEquationSeparate(int a0, int a1) { }
	@Override public void glBlendEquation(int a0) { }
	@Override public void glBlendFuncSeparate(int a0, int a1, int a2, int a3) { }
	@Override public void glBlendFunc(int a0, int a1) { }
	@Override public void glBufferData(int a0, int a1, Buffer a2, int a3) { }
	@Override public void glBufferSubData(int a0, int a1, int a2, Buffer a3) { }
	/**
	 * Returns 0 for every framebuffer, where real GL returns the complete status for a usable one.
	 */
	@Override public int glCheckFramebufferStatusOES(int a0) { return 0; }
	@Override public void glClearColor(float a0, float a1, float a2, float a3) { }
	@Override public void glClearColorx(int a0, int a1, int a2, int a3) { }
	@Override public void glClearDepthf(float a0) { }
	@Override public void glClearDepthx(int a0) { }
	@Override public void glClearStencil(int a0) { }
	@Override public void glClear(int a0) { }
	@Override public void glClientActiveTexture(int a0) { }
	@Override public void glClipPlanef(int a0, float[] a1, int a2) { }
	@Override public void glClipPlanef(int a0, FloatBuffer a1) { }
	@Override public void glClipPlanex(int a0, int[] a1, int a2) { }
	@Override public void glClipPlanex(int a0, IntBuffer a1) { }
	@Override public void glColor4f(float a0, float a1, float a2, float a3) { }
	@Override public void glColor4ub(byte a0, byte a1, byte a2, byte a3) { }
	@Override public void glColor4x(int a0, int a1, int a2, int a3) { }
	@Override public void glColorMask(boolean a0, boolean a1, boolean a2, boolean a3) { }
	@Override public void glColorPointer(int a0, int a1, int a2, Buffer a3) { }
	@Override public void glColorPointer(int a0, int a1, int a2, int a3) { }
	@Override public void glCompressedTexImage2D(int a0, int a1, int a2, int a3, int a4, int a5, int a6, Buffer a7) { }
	@Override public void glCompressedTexSubImage2D(int a0, int a1, int a2, int a3, int a4, int a5, int a6, int a7, Buffer a8) { }
	@Override public void glCopyTexImage2D(int a0, int a1, int a2, int a3, int a4, int a5, int a6, int a7) { }
	@Override public void glCopyTexSubImage2D(int a0, int a1, int a2, int a3, int a4, int a5, int a6, int a7) { }
	@Override public void glCullFace(int a0) { }
	@Override public void glCurrentPaletteMatrixOES(int a0) { }
	/**
	 * The delete calls do nothing, so names stay taken.
	 */
	@Override public void glDeleteBuffers(int a0, int[] a1, int a2) { }
	@Override public void glDeleteBuffers(int a0, IntBuffer a1) { }
	@Override public void glDeleteFramebuffersOES(int a0, int[] a1, int a2) { }
	@Override public void glDeleteFramebuffersOES(int a0, IntBuffer a1) { }
	@Override public void glDeleteRenderbuffersOES(int a0, int[] a1, int a2) { }
	@Override public void glDeleteRenderbuffersOES(int a0, IntBuffer a1) { }
	@Override public void glDeleteTextures(int a0, int[] a1, int a2) { }
	@Override public void glDeleteTextures(int a0, IntBuffer a1) { }
	@Override public void glDepthFunc(int a0) { }
	@Override public void glDepthMask(boolean a0) { }
	@Override public void glDepthRangef(float a0, float a1) { }
	@Override public void glDepthRangex(int a0, int a1) { }
	@Override public void glDisableClientState(int a0) { }
	@Override public void glDisable(int a0) { }
	@Override public void glDrawArrays(int a0, int a1, int a2) { }
	@Override public void glDrawElements(int a0, int a1, int a2, Buffer a3) { }
	@Override public void glDrawElements(int a0, int a1, int a2, int a3) { }
	@Override public void glDrawTexfOES(float a0, float a1, float a2, float a3, float a4) { }
	@Override public void glDrawTexfvOES(float[] a0, int a1) { }
	@Override public void glDrawTexfvOES(FloatBuffer a0) { }
	@Override public void glDrawTexiOES(int a0, int a1, int a2, int a3, int a4) { }
	@Override public void glDrawTexivOES(int[] a0, int a1) { }
	@Override public void glDrawTexivOES(IntBuffer a0) { }
	@Override public void glDrawTexsOES(short a0, short a1, short a2, short a3, short a4) { }
	@Override public void glDrawTexsvOES(short[] a0, int a1) { }
	@Override public void glDrawTexsvOES(ShortBuffer a0) { }
	@Override public void glDrawTexxOES(int a0, int a1, int a2, int a3, int a4) { }
	@Override public void glDrawTexxvOES(int[] a0, int a1) { }
	@Override public void glDrawTexxvOES(IntBuffer a0) { }
	@Override public void glEnableClientState(int a0) { }
	@Override public void glEnable(int a0) { }
	@Override public void glFinish() { }
	@Override public void glFlush() { }
	@Override public void glFogf(int a0, float a1) { }
	@Override public void glFogfv(int a0, float[] a1, int a2) { }
	@Override public void glFogfv(int a0, FloatBuffer a1) { }
	@Override public void glFogx(int a0, int a1) { }
	@Override public void glFogxv(int a0, int[] a1, int a2) { }
	@Override public void glFogxv(int a0, IntBuffer a1) { }
	@Override public void glFramebufferRenderbufferOES(int a0, int a1, int a2, int a3) { }
	@Override public void glFramebufferTexture2DOES(int a0, int a1, int a2, int a3, int a4) { }
	@Override public void glFrontFace(int a0) { }
	@Override public void glFrustumf(float a0, float a1, float a2, float a3, float a4, float a5) { }
	@Override public void glFrustumx(int a0, int a1, int a2, int a3, int a4, int a5) { }
	/**
	 * Only the array overloads of the gen calls hand out names, starting at offset a2: for example
	 * a0 = 2 with the counter at 5 fills 5 and 6.
	 */
	@Override public void glGenBuffers(int a0, int[] a1, int a2) { for (int i = 0; i < a0; i++) a1[a2 + i] = nextName++; }
	/**
	 * The IntBuffer overloads of the gen calls leave the buffer untouched, where real GL writes
	 * new names into it.
	 */
	@Override public void glGenBuffers(int a0, IntBuffer a1) { }
	@Override public void glGenFramebuffersOES(int a0, int[] a1, int a2) { for (int i = 0; i < a0; i++) a1[a2 + i] = nextName++; }
	@Override public void glGenFramebuffersOES(int a0, IntBuffer a1) { }
	@Override public void glGenRenderbuffersOES(int a0, int[] a1, int a2) { for (int i = 0; i < a0; i++) a1[a2 + i] = nextName++; }
	@Override public void glGenRenderbuffersOES(int a0, IntBuffer a1) { }
	@Override public void glGenTextures(int a0, int[] a1, int a2) { for (int i = 0; i < a0; i++) a1[a2 + i] = nextName++; }
	@Override public void glGenTextures(int a0, IntBuffer a1) { }
	@Override public void glGenerateMipmapOES(int a0) { }
	@Override public void glGetBooleanv(int a0, boolean[] a1, int a2) { }
	@Override public void glGetBooleanv(int a0, IntBuffer a1) { }
	@Override public void glGetBufferParameteriv(int a0, int a1, int[] a2, int a3) { }
	@Override public void glGetBufferParameteriv(int a0, int a1, IntBuffer a2) { }
	@Override public void glGetClipPlanef(int a0, float[] a1, int a2) { }
	@Override public void glGetClipPlanef(int a0, FloatBuffer a1) { }
	@Override public void glGetClipPlanex(int a0, int[] a1, int a2) { }
	@Override public void glGetClipPlanex(int a0, IntBuffer a1) { }
	/**
	 * Always reports no error.
	 */
	@Override public int glGetError() { return 0; }
	@Override public void glGetFixedv(int a0, int[] a1, int a2) { }
	@Override public void glGetFixedv(int a0, IntBuffer a1) { }
	/**
	 * Like the other get calls that take an array or buffer, this leaves it unfilled, where real
	 * GL writes the queried state.
	 */
	@Override public void glGetFloatv(int a0, float[] a1, int a2) { }
	@Override public void glGetFloatv(int a0, FloatBuffer a1) { }
	@Override public void glGetFramebufferAttachmentParameterivOES(int a0, int a1, int a2, int[] a3, int a4) { }
	@Override public void glGetFramebufferAttachmentParameterivOES(int a0, int a1, int a2, IntBuffer a3) { }
	/**
	 * Only GL_MAX_TEXTURE_SIZE gets a value (2048); every other query writes 0, where real GL
	 * reports the device's values.
	 */
	@Override public void glGetIntegerv(int a0, int[] a1, int a2) { a1[a2] = a0 == GL_MAX_TEXTURE_SIZE ? 2048 : 0; }
	/**
	 * Unlike the array overload, this one leaves the buffer untouched.
	 */
	@Override public void glGetIntegerv(int a0, IntBuffer a1) { }
	@Override public void glGetLightfv(int a0, int a1, float[] a2, int a3) { }
	@Override public void glGetLightfv(int a0, int a1, FloatBuffer a2) { }
	@Override public void glGetLightxv(int a0, int a1, int[] a2, int a3) { }
	@Override public void glGetLightxv(int a0, int a1, IntBuffer a2) { }
	@Override public void glGetMaterialfv(int a0, int a1, float[] a2, int a3) { }
	@Override public void glGetMaterialfv(int a0, int a1, FloatBuffer a2) { }
	@Override public void glGetMaterialxv(int a0, int a1, int[] a2, int a3) { }
	@Override public void glGetMaterialxv(int a0, int a1, IntBuffer a2) { }
	@Override public void glGetPointerv(int a0, Buffer[] a1) { }
	@Override public void glGetRenderbufferParameterivOES(int a0, int a1, int[] a2, int a3) { }
	@Override public void glGetRenderbufferParameterivOES(int a0, int a1, IntBuffer a2) { }
	/**
	 * Empty for every name, where real GL returns its vendor, renderer, version and extension
	 * strings.
	 */
	@Override public String glGetString(int a0) { return ""; }
	@Override public void glGetTexEnviv(int a0, int a1, int[] a2, int a3) { }
	@Override public void glGetTexEnviv(int a0, int a1, IntBuffer a2) { }
	@Override public void glGetTexEnvxv(int a0, int a1, int[] a2, int a3) { }
	@Override public void glGetTexEnvxv(int a0, int a1, IntBuffer a2) { }
	@Override public void glGetTexGenfv(int a0, int a1, float[] a2, int a3) { }
	@Override public void glGetTexGenfv(int a0, int a1, FloatBuffer a2) { }
	@Override public void glGetTexGeniv(int a0, int a1, int[] a2, int a3) { }
	@Override public void glGetTexGeniv(int a0, int a1, IntBuffer a2) { }
	@Override public void glGetTexGenxv(int a0, int a1, int[] a2, int a3) { }
	@Override public void glGetTexGenxv(int a0, int a1, IntBuffer a2) { }
	@Override public void glGetTexParameterfv(int a0, int a1, float[] a2, int a3) { }
	@Override public void glGetTexParameterfv(int a0, int a1, FloatBuffer a2) { }
	@Override public void glGetTexParameteriv(int a0, int a1, int[] a2, int a3) { }
	@Override public void glGetTexParameteriv(int a0, int a1, IntBuffer a2) { }
	@Override public void glGetTexParameterxv(int a0, int a1, int[] a2, int a3) { }
	@Override public void glGetTexParameterxv(int a0, int a1, IntBuffer a2) { }
	@Override public void glHint(int a0, int a1) { }
	@Override public boolean glIsBuffer(int a0) { return false; }
	/**
	 * Reports every capability as disabled, even after glEnable.
	 */
	@Override public boolean glIsEnabled(int a0) { return false; }
	@Override public boolean glIsFramebufferOES(int a0) { return false; }
	@Override public boolean glIsRenderbufferOES(int a0) { return false; }
	/**
	 * False even for a name it handed out and bound, where real GL returns true for a texture.
	 */
	@Override public boolean glIsTexture(int a0) { return false; }
	@Override public void glLightModelf(int a0, float a1) { }
	@Override public void glLightModelfv(int a0, float[] a1, int a2) { }
	@Override public void glLightModelfv(int a0, FloatBuffer a1) { }
	@Override public void glLightModelx(int a0, int a1) { }
	@Override public void glLightModelxv(int a0, int[] a1, int a2) { }
	@Override public void glLightModelxv(int a0, IntBuffer a1) { }
	@Override public void glLightf(int a0, int a1, float a2) { }
	@Override public void glLightfv(int a0, int a1, float[] a2, int a3) { }
	@Override public void glLightfv(int a0, int a1, FloatBuffer a2) { }
	@Override public void glLightx(int a0, int a1, int a2) { }
	@Override public void glLightxv(int a0, int a1, int[] a2, int a3) { }
	@Override public void glLightxv(int a0, int a1, IntBuffer a2) { }
	@Override public void glLineWidth(float a0) { }
	@Override public void glLineWidthx(int a0) { }
	@Override public void glLoadIdentity() { }
	@Override public void glLoadMatrixf(float[] a0, int a1) { }
	@Override public void glLoadMatrixf(FloatBuffer a0) { }
	@Override public void glLoadMatrixx(int[] a0, int a1) { }
	@Override public void glLoadMatrixx(IntBuffer a0) { }
	@Override public void glLoadPaletteFromModelViewMatrixOES() { }
	@Override public void glLogicOp(int a0) { }
	@Override public void glMaterialf(int a0, int a1, float a2) { }
	@Override public void glMaterialfv(int a0, int a1, float[] a2, int a3) { }
	@Override public void glMaterialfv(int a0, int a1, FloatBuffer a2) { }
	@Override public void glMaterialx(int a0, int a1, int a2) { }
	@Override public void glMaterialxv(int a0, int a1, int[] a2, int a3) { }
	@Override public void glMaterialxv(int a0, int a1, IntBuffer a2) { }
	@Override public void glMatrixIndexPointerOES(int a0, int a1, int a2, Buffer a3) { }
	@Override public void glMatrixIndexPointerOES(int a0, int a1, int a2, int a3) { }
	@Override public void glMatrixMode(int a0) { }
	@Override public void glMultMatrixf(float[] a0, int a1) { }
	@Override public void glMultMatrixf(FloatBuffer a0) { }
	@Override public void glMultMatrixx(int[] a0, int a1) { }
	@Override public void glMultMatrixx(IntBuffer a0) { }
	@Override public void glMultiTexCoord4f(int a0, float a1, float a2, float a3, float a4) { }
	@Override public void glMultiTexCoord4x(int a0, int a1, int a2, int a3, int a4) { }
	@Override public void glNormal3f(float a0, float a1, float a2) { }
	@Override public void glNormal3x(int a0, int a1, int a2) { }
	@Override public void glNormalPointer(int a0, int a1, Buffer a2) { }
	@Override public void glNormalPointer(int a0, int a1, int a2) { }
	@Override public void glOrthof(float a0, float a1, float a2, float a3, float a4, float a5) { }
	@Override public void glOrthox(int a0, int a1, int a2, int a3, int a4, int a5) { }
	@Override public void glPixelStorei(int a0, int a1) { }
	@Override public void glPointParameterf(int a0, float a1) { }
	@Override public void glPointParameterfv(int a0, float[] a1, int a2) { }
	@Override public void glPointParameterfv(int a0, FloatBuffer a1) { }
	@Override public void glPointParameterx(int a0, int a1) { }
	@Override public void glPointParameterxv(int a0, int[] a1, int a2) { }
	@Override public void glPointParameterxv(int a0, IntBuffer a1) { }
	@Override public void glPointSizePointerOES(int a0, int a1, Buffer a2) { }
	@Override public void glPointSize(float a0) { }
	@Override public void glPointSizex(int a0) { }
	@Override public void glPolygonOffset(float a0, float a1) { }
	@Override public void glPolygonOffsetx(int a0, int a1) { }
	@Override public void glPopMatrix() { }
	@Override public void glPushMatrix() { }
	/**
	 * Fills neither array and returns 0.
	 */
	@Override public int glQueryMatrixxOES(int[] a0, int a1, int[] a2, int a3) { return 0; }
	@Override public int glQueryMatrixxOES(IntBuffer a0, IntBuffer a1) { return 0; }
	@Override public void glReadPixels(int a0, int a1, int a2, int a3, int a4, int a5, Buffer a6) { }
	@Override public void glRenderbufferStorageOES(int a0, int a1, int a2, int a3) { }
	@Override public void glRotatef(float a0, float a1, float a2, float a3) { }
	@Override public void glRotatex(int a0, int a1, int a2, int a3) { }
	@Override public void glSampleCoverage(float a0, boolean a1) { }
	@Override public void glSampleCoveragex(int a0, boolean a1) { }
	@Override public void glScalef(float a0, float a1, float a2) { }
	@Override public void glScalex(int a0, int a1, int a2) { }
	@Override public void glScissor(int a0, int a1, int a2, int a3) { }
	@Override public void glShadeModel(int a0) { }
	@Override public void glStencilFunc(int a0, int a1, int a2) { }
	@Override public void glStencilMask(int a0) { }
	@Override public void glStencilOp(int a0, int a1, int a2) { }
	@Override public void glTexCoordPointer(int a0, int a1, int a2, Buffer a3) { }
	@Override public void glTexCoordPointer(int a0, int a1, int a2, int a3) { }
	@Override public void glTexEnvf(int a0, int a1, float a2) { }
	@Override public void glTexEnvfv(int a0, int a1, float[] a2, int a3) { }
	@Override public void glTexEnvfv(int a0, int a1, FloatBuffer a2) { }
	@Override public void glTexEnvi(int a0, int a1, int a2) { }
	@Override public void glTexEnviv(int a0, int a1, int[] a2, int a3) { }
	@Override public void glTexEnviv(int a0, int a1, IntBuffer a2) { }
	@Override public void glTexEnvx(int a0, int a1, int a2) { }
	@Override public void glTexEnvxv(int a0, int a1, int[] a2, int a3) { }
	@Override public void glTexEnvxv(int a0, int a1, IntBuffer a2) { }
	@Override public void glTexGenf(int a0, int a1, float a2) { }
	@Override public void glTexGenfv(int a0, int a1, float[] a2, int a3) { }
	@Override public void glTexGenfv(int a0, int a1, FloatBuffer a2) { }
	@Override public void glTexGeni(int a0, int a1, int a2) { }
	@Override public void glTexGeniv(int a0, int a1, int[] a2, int a3) { }
	@Override public void glTexGeniv(int a0, int a1, IntBuffer a2) { }
	@Override public void glTexGenx(int a0, int a1, int a2) { }
	@Override public void glTexGenxv(int a0, int a1, int[] a2, int a3) { }
	@Override public void glTexGenxv(int a0, int a1, IntBuffer a2) { }
	@Override public void glTexImage2D(int a0, int a1, int a2, int a3, int a4, int a5, int a6, int a7, Buffer a8) { }
	@Override public void glTexParameterf(int a0, int a1, float a2) { }
	@Override public void glTexParameterfv(int a0, int a1, float[] a2, int a3) { }
	@Override public void glTexParameterfv(int a0, int a1, FloatBuffer a2) { }
	@Override public void glTexParameteri(int a0, int a1, int a2) { }
	@Override public void glTexParameteriv(int a0, int a1, int[] a2, int a3) { }
	@Override public void glTexParameteriv(int a0, int a1, IntBuffer a2) { }
	@Override public void glTexParameterx(int a0, int a1, int a2) { }
	@Override public void glTexParameterxv(int a0, int a1, int[] a2, int a3) { }
	@Override public void glTexParameterxv(int a0, int a1, IntBuffer a2) { }
	@Override public void glTexSubImage2D(int a0, int a1, int a2, int a3, int a4, int a5, int a6, int a7, Buffer a8) { }
	@Override public void glTranslatef(float a0, float a1, float a2) { }
	@Override public void glTranslatex(int a0, int a1, int a2) { }
	@Override public void glVertexPointer(int a0, int a1, int a2, Buffer a3) { }
	@Override public void glVertexPointer(int a0, int a1, int a2, int a3) { }
	@Override public void glViewport(int a0, int a1, int a2, int a3) { }
	@Override public void glWeightPointerOES(int a0, int a1, int a2, Buffer a3) { }
	@Override public void glWeightPointerOES(int a0, int a1, int a2, int a3) { }
}
