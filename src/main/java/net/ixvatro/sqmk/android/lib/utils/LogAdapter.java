/*
 * Static logger that, once init has set a tag and turned the debug flag on, joins its arguments
 * into one message, writes it to android.util.Log at debug, error or warning level and hands it to
 * every registered listener. Until init is called with true, every call is dropped.
 */
package net.ixvatro.sqmk.android.lib.utils;

import android.util.Log;

import java.util.ArrayList;
import java.util.List;

/**
 * ログ出力用クラス<br>
 */
public class LogAdapter {

	public interface LogListener {

		/**
		 * ログが出力されたときのコールバック
		 *
		 * @param type
		 *            ログタイプ
		 * @param msg
		 *            ログ文字列
		 */
		public void OnLog ( int type, String msg );
	}

	/** デバッグログタイプ */
	public static final int TYPE_DEBUG = 0;

	/** エラーログタイプ */
	public static final int TYPE_ERROR = 1;

	/** 警告ログタイプ */
	public static final int TYPE_WARNING = 2;

	/** リスナーリスト */
	private static List<LogListener> sListeners = new ArrayList<LogAdapter.LogListener>();

	/** タグ名 */
	private static String sName = "";

	/** デバッグビルド設定 */
	private static boolean sIsDebug;

	/**
	 * リスナーを追加<br>
	 *
	 * @param listener
	 *            リスナー
	 */
	public static final void addListener ( LogListener listener ) {
		// indexOf compares with equals, so a listener added twice is held and called once.
		if ( sListeners.indexOf ( listener ) < 0 )
		{
			sListeners.add ( listener );
		}
	}

	/**
	 * デバッグログを出力<br>
	 *
	 * @param outtext
	 *            出力文字列リスト
	 */
	public static final void d ( Object... outtext ) {
		log ( TYPE_DEBUG, outtext );
	}

	/**
	 * エラーログを出力<br>
	 *
	 * @param outtext
	 *            出力文字列リスト
	 */
	public static final void e ( Object... outtext ) {
		log ( TYPE_ERROR, outtext );
	}

	/**
	 * ログのタグ文字列、デバッグビルドフラグをセット<br>
	 *
	 * @param name
	 *            タグ文字列
	 * @param isDebug
	 *            デバッグビルドフラグ
	 */
	public static final void init ( String name, boolean isDebug ) {
		sName = name;
		sIsDebug = isDebug;
	}

	/**
	 * ログを出力<br>
	 *
	 * @param type
	 *            ログタイプ
	 * @param outtext
	 *            出力文字列リスト
	 */
	private static void log ( int type, Object... outtext ) {
		if ( sIsDebug )
		{
			// Each argument is appended after a space, null as "(null)", and the leading space is
			// then dropped, so d("a", null, 3) logs "a (null) 3"; no arguments give an empty
			// message.
			final StringBuilder builder = new StringBuilder();

			// 文字列を連結し、スペースを追加
			for ( int i = 0; i < outtext.length; i++ )
			{
				Object object = outtext[i];

				if ( object == null )
				{
					builder.append ( " (null)" );
				}
				else
				{
					builder.append ( " " + object );
				}
			}

			// 最初のスペースを削除
			if ( builder.length() > 0 )
			{
				builder.deleteCharAt ( 0 );
			}

			final String tag = sName;
			final String msg = builder.toString();

			// Any exception from Log or a listener is swallowed here, and listeners after the
			// failing one miss that message.
			try
			{
				// ログ出力
				switch ( type )
				{
					case LogAdapter.TYPE_DEBUG:
					{
						Log.d ( tag, msg );
						break;
					}
					case LogAdapter.TYPE_ERROR:
					{
						Log.e ( tag, msg );
						break;
					}
					case LogAdapter.TYPE_WARNING:
					{
						Log.w ( tag, msg );
						break;
					}
				}

				// Listeners are called in the order they were added, on the calling thread, with
				// the type constant and the joined message.
				for ( int i = 0; i < sListeners.size(); i++ )
				{
					sListeners.get ( i ).OnLog ( type, msg );
				}
			}
			catch ( Exception e )
			{
			}
		}
	}

	/**
	 * リスナーを削除<br>
	 *
	 * @param listener
	 *            リスナー
	 */
	public static final void removeListener ( LogAdapter.LogListener listener ) {
		sListeners.remove ( listener );
	}

	/**
	 * 警告ログを出力<br>
	 *
	 * @param outtext
	 *            出力文字列リスト
	 */
	public static final void w ( Object... outtext ) {
		log ( TYPE_WARNING, outtext );
	}
}
