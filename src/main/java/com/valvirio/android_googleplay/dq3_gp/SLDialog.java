/*
 * Shows a non-cancelable Android alert with up to three buttons and records which buttons were
 * pressed, so game code can poll for the result instead of handling callbacks. show stores the
 * texts and then posts the dialog's construction to the UI thread through SLActivity.runOnUi. Each
 * button listener sets its own bit in flags, and isPositivePressed, isNegativePressed and hasFlag
 * read those bits back. The pressed bits and the dialog reference are cleared only by reset.
 */
package com.valvirio.android_googleplay.dq3_gp;

import android.app.AlertDialog;
import android.content.DialogInterface;

public class SLDialog extends SLObject {
	/**
	 * Set only inside the UI-thread runnable, so isShowing stays false until that runnable has
	 * run. It also stays true after a button closes the dialog, until reset.
	 */
	protected AlertDialog dialog = null;
	protected SLBit flags = new SLBit();
	protected String title;
	protected String message;
	protected String positiveText;
	protected String negativeText;
	protected String neutralText;

	public SLDialog() {
		clearState();
	}

	private void clearState() {
		dialog = null;
		flags.clear();
		title = null;
		message = null;
		positiveText = null;
		negativeText = null;
		neutralText = null;
	}

	@Override
	public void reset() {
		super.reset();
		clearState();
	}

	/**
	 * flag is a bit position, not a mask: addFlag(2) sets the bit with value 4. The positive,
	 * negative and neutral buttons use positions 1, 2 and 3.
	 */
	public void addFlag(int flag) {
		flags.addBits(1 << flag);
	}

	public void show(String title, String message, String positive) {
		show(title, message, positive, null, null);
	}

	public void show(String title, String message, String positive, String negative) {
		show(title, message, positive, negative, null);
	}

	public void show(String title, String message, String positive, String negative,
			String neutral) {
		this.title = title;
		this.message = message;
		this.positiveText = positive;
		this.negativeText = negative;
		this.neutralText = neutral;

		SLActivity activity = (SLActivity)SLFunc.getContext();

		activity.runOnUi(new Runnable() {

			@Override
			public void run() {
				AlertDialog.Builder builder =
					new AlertDialog.Builder( SLFunc.getContext() );

				// The fields are read when the runnable runs on the UI thread, not when show was
				// called, so a second show call before then replaces the texts of the first.
				if( SLDialog.this.title != null ) {
					builder.setTitle(SLDialog.this.title);
				}

				if( SLDialog.this.message != null ) {
					builder.setMessage(SLDialog.this.message);
				}

				if( positiveText != null ) {
					builder.setPositiveButton(positiveText,
							new DialogInterface.OnClickListener() {

								@Override
								public void onClick(DialogInterface dialog, int which) {
									addFlag(1);
								}
							});
				}

				if( negativeText != null ) {
					builder.setNegativeButton(negativeText,
							new DialogInterface.OnClickListener() {

								@Override
								public void onClick(DialogInterface dialog, int which) {
									addFlag(2);
								}
							});
				}

				if( neutralText != null ) {
					builder.setNeutralButton(neutralText,
							new DialogInterface.OnClickListener() {

								@Override
								public void onClick(DialogInterface dialog, int which) {
									addFlag(3);
								}
							});
				}

				// Blocks the back key and outside touches, so the dialog closes only through a
				// button; if all three texts are null it has no way to close.
				builder.setCancelable(false);
				AlertDialog dialog = builder.create();
				dialog.show();
				SLDialog.this.dialog = dialog;
			}
		} );
	}

	public boolean isPositivePressed() {
		return hasFlag(1);
	}

	public boolean isNegativePressed() {
		return hasFlag(2);
	}

	public boolean hasFlag(int flag) {
		return flags.hasBits(1 << flag);
	}

	public boolean isShowing() {
		return dialog != null;
	}
}
