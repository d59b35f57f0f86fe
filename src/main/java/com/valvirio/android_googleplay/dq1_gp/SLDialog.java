/*
 * Describes a modal AlertDialog through texts that are set before show, which builds and shows it
 * in a runnable handed to Game.PostRunnable. A button click sets flag 1, 2 or 3 for positive,
 * negative or neutral and calls the initialize hook, so game code checks isFlagSet instead of
 * getting callbacks. The dialog is built once and shown again on later show calls; release
 * dismisses it and clears the texts and flags.
 */
package com.valvirio.android_googleplay.dq1_gp;

import android.app.AlertDialog;
import android.content.DialogInterface;

class SLDialog extends SLObject {
	protected String				title;
	protected String				message;
	protected String				positiveText;
	protected String				negativeText;
	protected String				neutralText;
	protected AlertDialog		dialog = null;
	/**
	 * Flag number n is kept as bit 1 << n.
	 */
	protected SLBit					flags = new SLBit();

	public SLDialog() {
		resetState();
	}
	private void resetState() {
		dialog = null;
		flags.reset();
		title = null;
		message = null;
		positiveText = null;
		negativeText = null;
		neutralText = null;
	}
	@Override
	public void release() {
		super.release();
		if (dialog != null) {
			dialog.dismiss();
		}
		resetState();
	}
  /**
   * A null neutral text means the neutral button is left out.
   */
  protected void setDialogTextsNoNeutral(String title,String message,String positiveText,String negativeText) {
  	setDialogTexts(title,message,positiveText,negativeText,null);
  }
  protected void setDialogTexts(String title,String message,String positiveText,String negativeText,String neutralText) {
  	this.title = title;
  	this.message = message;
  	this.positiveText = positiveText;
  	this.negativeText = negativeText;
  	this.neutralText = neutralText;
  }
	public boolean isFlagSet(int flag) {
		return flags.isSet(1 << flag);
	}
	/**
	 * An empty hook that runs after any button press, for subclasses to override.
	 */
	protected void initialize() {
	}
	public void setFlag(int flag) {
		flags.setBits(1 << flag);
	}
	public boolean clearText() {
		// Reports flag 1, which is set when the positive button is pressed.
		return isFlagSet(1);
	}
	public void show() {
		// The texts are read when the runnable runs, not when show is called, and only on the
		// first build, so changing them later does not affect a dialog that already exists.
		Game context = (Game)SLFunc.getContext();
		context.PostRunnable(new Runnable() {
			@Override
			public void run() {
        if (dialog == null) {
        	AlertDialog.Builder builder = new AlertDialog.Builder(SLFunc.getContext());
        	if (title != null) builder.setTitle(title);
        	if (message != null) builder.setMessage(message);
        	if (positiveText != null) {
        		builder.setPositiveButton(positiveText,new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog,int which) {
								setFlag(1);
								initialize();
							}
        		});
        	}
        	if (negativeText != null) {
        		builder.setNegativeButton(negativeText,new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog,int which) {
								setFlag(2);
								initialize();
							}
        		});
        	}
        	if (neutralText != null) {
        		builder.setNeutralButton(neutralText,new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog,int which) {
								setFlag(3);
								initialize();
							}
        		});
        	}
        	// The dialog cannot be cancelled, so it closes only through a button, which sets one
        	// of the flags.
        	builder.setCancelable(false);
        	dialog = builder.create();
        }
        dialog.show();
			}
		});
	}
}
