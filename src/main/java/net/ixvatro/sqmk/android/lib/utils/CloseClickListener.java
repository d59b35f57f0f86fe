/*
 * Receives the button click and cancel events of the dialog built by NoticeDialog and passes both
 * to one optional close listener; a click also disables the dialog's buttons and clears
 * NoticeDialog's current-dialog slot.
 */
package net.ixvatro.sqmk.android.lib.utils;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.View;

final class CloseClickListener implements DialogInterface.OnClickListener, DialogInterface.OnCancelListener {

	AlertDialog mDlg = null;

	private NoticeDialog.OnCloseListener mListener;

	public CloseClickListener ( NoticeDialog.OnCloseListener listener ) {
		mListener = listener;
	}

	/**
	 * mDlg must be assigned before a click arrives; getButton gives null for a button the dialog
	 * lacks, hence the check.
	 */
	private void setDisable ( int id ) {
		View view = mDlg.getButton ( id );
		if ( view != null )
		{
			view.setEnabled ( false );
		}
	}

	// キャンセルのコールバック
	@Override
	public void onCancel ( final DialogInterface dlg ) {
		if ( mListener != null )
		{
			mListener.onClose();
		}
	}

	@Override
	public void onClick ( DialogInterface dlg, int which ) {
		// クローズ
		setDisable ( DialogInterface.BUTTON_POSITIVE );
		setDisable ( DialogInterface.BUTTON_NEGATIVE );
		setDisable ( DialogInterface.BUTTON_NEUTRAL );

		if ( mListener != null )
		{
			mListener.onClose();
		}

		NoticeDialog.sDlg = null;
	}
}
