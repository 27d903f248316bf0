package com.garvetro.D15;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.KeyEvent;
import android.widget.EditText;
import android.widget.TextView;

/**
 * Asks the player for a line of text, which goes to the game when OK is pressed.
 */
public class DataInputDialog extends AlertDialog
{
	private EditText mField;

	public DataInputDialog(final DuelsLoader activity, String title, String hint)
	{
		super(activity);
		mField = new EditText(activity);
		mField.setId(android.R.id.edit);
		mField.setHint(hint);
		setTitle(title);
		setView(mField);
		// The dialog closes itself after the click.
		setButton(BUTTON_POSITIVE, activity.getString(android.R.string.ok), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which)
			{
				NativeFunctions.onInputDialogFinished(mField.getText().toString());
				activity.hideVirtualKeyboard(mField.getWindowToken());
			}
		});
	}

	/** Enter, from a key or as the keyboard's action, neither adds a line nor acts. */
	public void disableEnter()
	{
		mField.setSingleLine(true);
		mField.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			public boolean onEditorAction(TextView view, int actionId, KeyEvent event)
			{
				return true;
			}
		});
	}

	/** A modal dialog is closed neither by back nor by a touch outside. */
	public void setModal(boolean modal)
	{
		setCancelable(!modal);
	}
}
