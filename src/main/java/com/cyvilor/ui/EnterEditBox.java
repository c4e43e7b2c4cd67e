/*
 * Keeps a software snapshot of the EditText, redrawn on every text change and uploaded as a GL
 * texture only when drawTexture next runs. UpdateBitmap and drawTexture share bitmap,
 * bitmapChanged and texture under the object's lock, so an upload never sees a half-drawn bitmap.
 * After a new GL context, clearTexture must run so that the next drawTexture allocates a texture
 * and uploads afresh.
 */
package com.cyvilor.ui;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.opengl.GLUtils;
import android.view.View;
import android.widget.EditText;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;

import javax.microedition.khronos.opengles.GL10;

/**
 * The text box the engine's text goes into. The game view draws over it, so its look is kept as a
 * bitmap (UpdateBitmap) that the GL view draws as a texture over each frame (drawTexture).
 */
public class EnterEditBox extends EditText {
	Bitmap bitmap = null;
	/**
	 * Set by UpdateBitmap and by a new texture name, cleared after an upload, so frames with
	 * unchanged text skip the upload.
	 */
	boolean bitmapChanged = false;
	/**
	 * One GL texture name; 0 means none has been made in the current context.
	 */
	int[] texture = { 0 };

	public EnterEditBox(Context context) {
		super(context);
	}

	@Override
	protected void onTextChanged(CharSequence text, int start, int lengthBefore, int lengthAfter) {
		super.onTextChanged(text, start, lengthBefore, lengthAfter);
		UpdateBitmap();
	}

	/**
	 * Draws the box as it looks now into its bitmap.
	 */
	public synchronized void UpdateBitmap() {
		// Before the first layout getWidth is 0, so the layout params are used. MATCH_PARENT and
		// WRAP_CONTENT are negative there and skip the snapshot.
		int w = getWidth() > 0 ? getWidth() : getLayoutParams() != null ? getLayoutParams().width : 0;
		int h = getHeight() > 0 ? getHeight() : getLayoutParams() != null ? getLayoutParams().height : 0;
		if (w <= 0 || h <= 0)
			return;
		// The bitmap is reused while the size holds; a resized box gets a new one.
		if (bitmap == null || bitmap.getWidth() != w || bitmap.getHeight() != h)
			bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
		// Cleared to transparent so the previous text does not show through.
		bitmap.eraseColor(0);
		draw(new Canvas(bitmap));
		bitmapChanged = true;
	}

	/**
	 * Draws the bitmap at the box's place on the screen. Expects an identity model-view matrix and a
	 * viewport of the whole screen.
	 */
	public synchronized void drawTexture(GL10 gl) {
		if (bitmap == null)
			return;
		// A fresh name forces an upload even when the bitmap itself is unchanged.
		if (texture[0] == 0) {
			gl.glGenTextures(1, texture, 0);
			bitmapChanged = true;
		}
		gl.glEnable(GL10.GL_TEXTURE_2D);
		gl.glBindTexture(GL10.GL_TEXTURE_2D, texture[0]);
		if (bitmapChanged) {
			gl.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_MIN_FILTER, GL10.GL_LINEAR);
			gl.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_MAG_FILTER, GL10.GL_LINEAR);
			GLUtils.texImage2D(GL10.GL_TEXTURE_2D, 0, bitmap, 0);
			bitmapChanged = false;
		}
		View parent = (View) getParent();
		// The parent's size stands for the screen, with the bitmap's own size as the fallback.
		float sw = parent != null && parent.getWidth() > 0 ? parent.getWidth() : bitmap.getWidth();
		float sh = parent != null && parent.getHeight() > 0 ? parent.getHeight() : bitmap.getHeight();
		// Screen pixels to GL's -1..1, y pointing up.
		float l = 2 * getLeft() / sw - 1, r = 2 * (getLeft() + bitmap.getWidth()) / sw - 1;
		// With sw 1000, a left of 250 and a width of 500 give l -0.5 and r 0.5. With sh 800, a top
		// of 400 and a height of 80 give t 0 and b -0.2, because screen y grows downward.
		float t = 1 - 2 * getTop() / sh, b = 1 - 2 * (getTop() + bitmap.getHeight()) / sh;
		// An identity projection makes the computed corners clip-space coordinates. The push and
		// the pop keep the engine's projection.
		gl.glMatrixMode(GL10.GL_PROJECTION);
		gl.glPushMatrix();
		gl.glLoadIdentity();
		gl.glEnable(GL10.GL_BLEND);
		// A source factor of ONE suits the premultiplied alpha that Android bitmaps hold.
		gl.glBlendFunc(GL10.GL_ONE, GL10.GL_ONE_MINUS_SRC_ALPHA);
		gl.glEnableClientState(GL10.GL_VERTEX_ARRAY);
		gl.glEnableClientState(GL10.GL_TEXTURE_COORD_ARRAY);
		// Top-left, bottom-left, top-right, bottom-right: the strip forms two triangles covering
		// the rectangle, and the texture coordinates below follow the same order.
		gl.glVertexPointer(2, GL10.GL_FLOAT, 0, floats(l, t, l, b, r, t, r, b));
		gl.glTexCoordPointer(2, GL10.GL_FLOAT, 0, floats(0, 0, 0, 1, 1, 0, 1, 1));
		gl.glDrawArrays(GL10.GL_TRIANGLE_STRIP, 0, 4);
		// The vertex array, blending and texturing stay enabled for whatever draws next.
		gl.glDisableClientState(GL10.GL_TEXTURE_COORD_ARRAY);
		gl.glPopMatrix();
		gl.glMatrixMode(GL10.GL_MODELVIEW);
	}

	/**
	 * The GL context that held the texture is gone: the next drawTexture makes a new one.
	 */
	public synchronized void clearTexture() {
		texture[0] = 0;
	}

	static FloatBuffer floats(float... values) {
		// Four bytes per float, in a direct buffer of native byte order as GL reads client arrays.
		// The position goes back to 0 so GL reads from the first value.
		FloatBuffer fb = ByteBuffer.allocateDirect(values.length * 4).order(ByteOrder.nativeOrder()).asFloatBuffer();
		fb.put(values).position(0);
		return fb;
	}
}
