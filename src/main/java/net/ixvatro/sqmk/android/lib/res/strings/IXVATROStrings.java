package net.ixvatro.sqmk.android.lib.res.strings;

import java.util.Locale;

/**
 * Texts of the library's dialogs, in Japanese on a Japanese device and in English elsewhere.
 */
public class IXVATROStrings {

	private static boolean isJapanese() {
		return Locale.JAPANESE.getLanguage().equals(Locale.getDefault().getLanguage());
	}

	public static String DIALOG_BUTTON_CLOSE() {
		return isJapanese() ? "閉じる" : "Close";
	}

	public static String DIALOG_TITLE_ERROR() {
		return isJapanese() ? "エラー" : "Error";
	}

	public static String DIALOG_TITLE_INFO() {
		return isJapanese() ? "お知らせ" : "Information";
	}
}
