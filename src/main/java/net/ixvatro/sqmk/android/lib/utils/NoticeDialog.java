/*
 * Shows a notice dialog with a title, a message and one Close button, keeping at most one such
 * dialog tracked through the package-visible sDlg. show replaces any current dialog and wires a
 * CloseClickListener to both the button and cancellation, so the caller's listener hears of
 * either; showError and showInfo only choose the title.
 */
package net.ixvatro.sqmk.android.lib.utils;

import android.app.AlertDialog;
import android.content.Context;

import net.ixvatro.sqmk.android.lib.res.strings.IXVATROStrings;

public class NoticeDialog {

	/** リスナー */
	public interface OnCloseListener {
		/**
		 * クローズコールバック<br>
		 */
		public void onClose();
	}

	/** カレントダイアログ */
	static AlertDialog sDlg = null;

	/**
	 * ダイアログ表示<br>
	 *
	 * @param context
	 *            Androidコンテキスト
	 * @param title
	 *            タイトル
	 * @param message
	 *            メッセージ
	 * @param listener
	 *            クローズリスナー
	 */
	public static void show ( Context context, String title, String message, OnCloseListener listener ) {
		final CloseClickListener listener2 = new CloseClickListener ( listener );

		// ボタンをセットしてダイアログ表示準備
		AlertDialog.Builder builder = new AlertDialog.Builder ( context );
		builder.setTitle ( title );
		builder.setMessage ( message );
		builder.setNegativeButton ( IXVATROStrings.DIALOG_BUTTON_CLOSE(), listener2 );

		final AlertDialog dlg = builder.create();
		// The listener needs the dialog before any click so it can disable its buttons.
		listener2.mDlg = dlg;

		// Any exception while swapping or showing is ignored, and the new dialog may then not
		// appear.
		try
		{
			// The previous dialog is dismissed before the new one replaces it.
			if ( NoticeDialog.sDlg != null )
			{
				NoticeDialog.sDlg.dismiss();
			}

			NoticeDialog.sDlg = dlg;
			// Cancellation, for example by the back key, calls onClose through onCancel but leaves
			// sDlg set; the next show then dismisses that already closed dialog.
			NoticeDialog.sDlg.setOnCancelListener ( listener2 );
			NoticeDialog.sDlg.setCanceledOnTouchOutside ( false );

			// 表示
			NoticeDialog.sDlg.show();
		}
		catch ( Exception e )
		{
		}
	}

	public static void showError ( Context context, String message, OnCloseListener listener ) {
		show ( context, IXVATROStrings.DIALOG_TITLE_ERROR(), message, listener );
	}

	public static void showInfo ( Context context, String message, OnCloseListener listener ) {
		show ( context, IXVATROStrings.DIALOG_TITLE_INFO(), message, listener );
	}
}
