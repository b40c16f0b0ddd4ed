/*
 * Wraps AlertDialog with chainable setters; each returns this, so a dialog can be built and shown
 * in one expression. Button clicks come in as DialogInterface callbacks and are passed to
 * OnSweetClickListener, which receives this dialog itself. Any type other than 1 leaves the dialog
 * without an icon.
 */
package com.dg.ui;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;

/**
 * Alert dialog with a title, a message and up to two buttons. Type 1 marks an error or warning
 * with the alert icon.
 */
public class MaterialDialog extends AlertDialog {

	public interface OnSweetClickListener {
		void onClick(MaterialDialog materialDialog);
	}

	public MaterialDialog(Context context) {
		super(context);
	}

	public MaterialDialog(Context context, int type) {
		super(context);
		if (type == 1) {
			setIcon(android.R.drawable.ic_dialog_alert);
		}
	}

	public MaterialDialog setTitleText(String title) {
		setTitle(title);
		return this;
	}

	/**
	 * A button that only closes the dialog.
	 */
	public MaterialDialog setPositiveButton(String text) {
		return setPositiveButton(text, null);
	}

	public MaterialDialog setPositiveButton(String text, OnSweetClickListener listener) {
		return addButton(BUTTON_POSITIVE, text, listener);
	}

	public MaterialDialog setNegativeButton(String text, OnSweetClickListener listener) {
		return addButton(BUTTON_NEGATIVE, text, listener);
	}

	/**
	 * AlertDialog dismisses itself after any button click, so with a null listener the button just
	 * closes the dialog. A listener is called as well, not instead of that. Buttons must be added
	 * before show(), because the button row is built when the dialog is first shown.
	 */
	private MaterialDialog addButton(int which, String text, final OnSweetClickListener listener) {
		setButton(which, text, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int button) {
				if (listener != null) {
					listener.onClick(MaterialDialog.this);
				}
			}
		});
		return this;
	}
}
