/*
 * Tests the text input dialog that DuelsLoader opens for the native side. The modal dialog ignores
 * Enter and Back, and OK sends its text to onInputDialogFinished and hides the soft keyboard. An
 * ordinary dialog closes on Back without sending anything.
 */
package com.garvetro.D15;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import stubs.Host;
import stubs.ShadowNativeFunctions;

@RunWith(RobolectricTestRunner.class)
public class DataInputDialogTest
{
	private DuelsLoader mActivity;

	/**
	 * The keyboard is shown first so the test can check that finishing the dialog hides it.
	 */
	private AlertDialog show(boolean modal)
	{
		Host.setUp();
		mActivity = Robolectric.buildActivity(DuelsLoader.class).create().start().resume().get();
		mActivity.native_showVirtualKeyboard();
		mActivity.native_showInputDialog("Name", "Your name", modal);
		return (AlertDialog) ShadowDialog.getLatestDialog();
	}

	@Test
	public void ignoresEnterStaysWhenModalAndSendsItsText()
	{
		AlertDialog dialog = show(true);
		EditText field = dialog.findViewById(android.R.id.edit);
		assertEquals("Your name", field.getHint().toString());
		field.setText("Ann");
		// A full Enter press must neither submit nor close the dialog.
		field.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
		field.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_ENTER));
		// A modal dialog must stay open on Back.
		dialog.onBackPressed();
		assertTrue(dialog.isShowing());

		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// Runs the work that the button click posted.
		shadowOf(Looper.getMainLooper()).idle();
		assertFalse(dialog.isShowing());
		assertTrue(ShadowNativeFunctions.called("onInputDialogFinished(Ann)"));
		assertFalse(shadowOf((InputMethodManager) mActivity.getSystemService(Context.INPUT_METHOD_SERVICE)).isSoftInputVisible());
	}

	@Test
	public void backClosesAnOrdinaryDialogWithoutSending()
	{
		AlertDialog dialog = show(false);
		dialog.onBackPressed();
		assertFalse(dialog.isShowing());
		// Back closes the dialog without any native callback.
		assertFalse(ShadowNativeFunctions.calls.toString().contains("onInputDialogFinished"));
	}
}
