/*
 * Exercises the edit box through the listener the engine uses. Settings and text given before
 * EnableControl take effect only once the main looper idles. Positions and font size are scaled
 * from content to screen, and a byte-length count is checked.
 */
package com.cyvilor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.text.InputType;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.RelativeLayout;

import com.cyvilor.activity.CyvilorActivity;
import com.cyvilor.start.Launcher;
import com.cyvilor.ui.EnterEditBox;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The engine's calls on the edit box (CyvilorGraphic as EditBoxEventListener). */
@RunWith(RobolectricTestRunner.class)
public class EditBoxTest {
	/**
	 * The tests halve the shared static content size, so it is reset after each test to keep other
	 * tests' scaling at 1.
	 */
	@After
	public void restoreContentSize() {
		ApplicationProperty.iContentsWidth = ApplicationProperty.iScreenWidth;
		ApplicationProperty.iContentsHeight = ApplicationProperty.iScreenHeight;
	}

	@Test
	public void showAppliesEverySettingScaledToTheScreen() throws Exception {
		CyvilorActivity activity = Launcher.launch().get();
		InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
		NativeFunction.EditBoxEventListener box = NativeFunction.editBoxListener;
		EnterEditBox edit = CyvilorGraphic.mEdit;
		assertTrue(box.GetEditBoxControl() == edit);
		// Content at half the screen makes the scale factor 2 in both directions.
		ApplicationProperty.iContentsWidth = ApplicationProperty.iScreenWidth / 2;
		ApplicationProperty.iContentsHeight = ApplicationProperty.iScreenHeight / 2;

		box.SetMaxTextSize(edit, 5);
		box.SetInputType(true, false, false, true);
		box.SetTextColor(0xff00ff00);
		Font font = new Font(20);
		box.SetFont(font);
		// With scale 2, (10, 20, 100, 40) becomes the margins 20 and 40 and the size 200 by 80
		// asserted below.
		box.SetPosition(edit, 10, 20, 100, 40);
		// Before the control is enabled, inserted text is not visible through GetText.
		box.InsertText(edit, "1234567", 0, 7);
		assertEquals("", box.GetText(edit));
		box.EnableControl(edit, true);
		Launcher.idle();

		assertEquals(View.VISIBLE, edit.getVisibility());
		// The max length of 5 cuts "1234567" to "12345".
		assertEquals("12345", box.GetText(edit));
		assertEquals(5, box.GetMaxTextSize(edit));
		assertEquals(InputType.TYPE_CLASS_NUMBER, edit.getInputType());
		assertEquals(EditorInfo.IME_ACTION_DONE, edit.getImeOptions() & EditorInfo.IME_MASK_ACTION);
		assertEquals(0xff00ff00, edit.getCurrentTextColor());
		// The expected size is the font's line height times the scale 2, minus 1.
		assertEquals(font.getLineHeight() * 2 - 1, edit.getTextSize(), 0.01);
		RelativeLayout.LayoutParams at = (RelativeLayout.LayoutParams) edit.getLayoutParams();
		assertEquals(20, at.leftMargin);
		assertEquals(40, at.topMargin);
		assertEquals(200, at.width);
		assertEquals(80, at.height);
		assertTrue(shadowOf(imm).isSoftInputVisible());

		// Deletes two characters starting at index 1, so "12345" becomes "145".
		box.DeleteText(edit, 1, 2);
		Launcher.idle();
		assertEquals("145", box.GetText(edit));
		box.DeleteText(edit, 0, 3);
		Launcher.idle();
		assertEquals("", box.GetText(edit));
		box.KeyboardHide();
		assertFalse(shadowOf(imm).isSoftInputVisible());
		box.KeyboardShow();
		assertTrue(shadowOf(imm).isSoftInputVisible());
		// Disabling hides the box and the soft keyboard together.
		box.EnableControl(edit, false);
		Launcher.idle();
		assertEquals(View.INVISIBLE, edit.getVisibility());
		assertFalse(shadowOf(imm).isSoftInputVisible());
	}

	@Test
	public void inputTypeFlagsAndByteLength() throws Exception {
		Launcher.launch();
		NativeFunction.EditBoxEventListener box = NativeFunction.editBoxListener;
		EnterEditBox edit = CyvilorGraphic.mEdit;
		// These flags give a text input with no suggestions, email and password variations, and
		// the Send action instead of Done.
		box.SetInputType(false, true, true, false);
		box.EnableControl(edit, true);
		Launcher.idle();
		assertEquals(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS
				| InputType.TYPE_TEXT_VARIATION_PASSWORD, edit.getInputType());
		assertEquals(EditorInfo.IME_ACTION_SEND, edit.getImeOptions() & EditorInfo.IME_MASK_ACTION);
		assertTrue((edit.getImeOptions() & EditorInfo.IME_FLAG_NO_EXTRACT_UI) != 0);
		// With the first flag true, the class becomes number with a password variation.
		box.SetInputType(true, false, true, true);
		box.EnableControl(edit, true);
		Launcher.idle();
		assertEquals(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_VARIATION_PASSWORD, edit.getInputType());

		edit.setText("aé한");
		// The count is in UTF-8 bytes: 1 for "a", 2 for "é" and 3 for "한", which makes 6.
		assertEquals(6, box.GetTextSize(edit));
	}
}
