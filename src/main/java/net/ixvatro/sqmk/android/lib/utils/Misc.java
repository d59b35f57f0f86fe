/*
 * Collects unrelated static helpers: opening a URL in a browser through a delayed alarm, hex
 * digests of streams and strings, reading a stream into text, a random number, skipping a stream
 * forward past a byte marker, and parsing dates. The digest methods share digestToHex for
 * lowercase hex output. Of the public helpers, only the two getMD5 overloads declare checked
 * exceptions; the others catch their own and return null, an empty string or nothing.
 */
package net.ixvatro.sqmk.android.lib.utils;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.SystemClock;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.Random;

import net.ixvatro.sqmk.android.lib.IXVATROApplication;

public class Misc {

	private static Boolean sIsDebugBuild = null;

	/**
	 * ブラウザ起動<br>
	 * AlarmManager経由で500ms後にブラウザを開く。<br>
	 *
	 * @param context
	 *            Androidコンテキスト
	 * @param url
	 *            開くURL
	 */
	public static final void callBrowser ( Context context, String url ) {
		try
		{
			// A null or empty URL does nothing; otherwise a one-shot PendingIntent for ACTION_VIEW
			// is set to fire 500 ms later on the elapsed-realtime clock, which does not wake the
			// device.
			if ( ( url != null ) && ( !url.equals ( "" ) ) )
			{
				AlarmManager alarmMngr = ( AlarmManager ) context.getSystemService ( Context.ALARM_SERVICE );

				Intent intent = new Intent();
				intent.setAction ( Intent.ACTION_VIEW );
				intent.setData ( Uri.parse ( url ) );
				intent.setFlags ( Intent.FLAG_ACTIVITY_NEW_TASK );

				PendingIntent pendingIntent = PendingIntent.getActivity ( context.getApplicationContext(), 0, intent, PendingIntent.FLAG_ONE_SHOT );

				alarmMngr.set ( AlarmManager.ELAPSED_REALTIME, SystemClock.elapsedRealtime() + 500, pendingIntent );
			}
		}
		catch ( Exception e )
		{
			IXVATROApplication.printStackTrace ( null, e );
		}
	}

	/**
	 * MessageDigest型をHex文字列に変換<br>
	 *
	 * @param digest
	 * @return 変換後の文字列（小文字でHex表記）
	 */
	private static final String digestToHex ( MessageDigest digest ) {
		final StringBuilder builder = new StringBuilder();

		final byte[] data = digest.digest();

		// concat the strings.
		for ( int i = 0; i < data.length; i++ )
		{
			// Bytes are masked to 0..255 and padded to two digits, so 0x05 becomes "05"; an MD5
			// result is 32 characters and a SHA-256 result 64.
			String str = Integer.toHexString ( data[i] & 0xff );
			if ( str.length() < 2 )
			{
				str = "0" + str;
			}

			builder.append ( str );
		}

		return ( builder.toString() );
	}

	/**
	 * InputStream からMD5コードを取得。 <br>
	 *
	 * @param stream
	 *            InputStream
	 * @return MD5コード文字列
	 * @throws IOException
	 * @throws NoSuchAlgorithmException
	 */
	public static final String getMD5 ( InputStream stream ) throws IOException, NoSuchAlgorithmException {
		final MessageDigest digest = MessageDigest.getInstance ( "MD5" );
		final byte[] buffer = new byte[512];

		int size = 0;

		// read file.
		while ( true )
		{
			// Reads in 512-byte pieces until read returns -1; the stream is left open for the
			// caller.
			size = stream.read ( buffer, 0, buffer.length );
			if ( size < 0 )
			{
				break;
			}

			// update
			digest.update ( buffer, 0, size );
		}

		return ( digestToHex ( digest ) );
	}

	/**
	 * 文字列からMD5コードを取得。
	 *
	 * @param str
	 * @return MD5コード文字列
	 * @throws UnsupportedEncodingException
	 * @throws NoSuchAlgorithmException
	 */
	public static final String getMD5 ( String str ) throws UnsupportedEncodingException, NoSuchAlgorithmException {
		final MessageDigest digest = MessageDigest.getInstance ( "MD5" );

		// ISO-8859-1 maps each char up to U+00FF to one byte; any other character becomes '?'
		// before hashing.
		digest.update ( str.getBytes ( "ISO-8859-1" ) );

		return ( digestToHex ( digest ) );
	}

	/**
	 * 文字列からSHA-256でMDを取得。<br>
	 * 文字列はISO-8859-1でバイト変換する。<br>
	 *
	 * @param str
	 *            文字列
	 * @return SHA-256文字列（失敗時はnull）
	 */
	public static final String getSHA256 ( String str ) {
		try
		{
			final MessageDigest digest = MessageDigest.getInstance ( "SHA-256" );

			digest.update ( str.getBytes ( "ISO-8859-1" ) );

			return ( digestToHex ( digest ) );
		}
		catch ( Exception e )
		{
		}

		return ( null );
	}

	/**
	 * 文字列からSHA-256でMDを取得。<br>
	 * Shift_JISでバイト変換し、半角以外の文字を'?'に置き換えてから計算する。<br>
	 *
	 * @param str
	 *            文字列
	 * @return SHA-256文字列（失敗時はnull）
	 */
	public static final String getSHA256ForLegacyOSVer ( String str ) {
		try
		{
			final MessageDigest digest = MessageDigest.getInstance ( "SHA-256" );

			final byte[] utfBytes = str.getBytes ( "Shift_JIS" );

			// 半角以外の文字コードを'？'に変換。
			final ByteArrayOutputStream os = new ByteArrayOutputStream();

			for ( int i = 0; i < utfBytes.length; i++ )
			{
				// Signed bytes 0..126 are ASCII and kept. Bytes -128..-96 and -32..-1 (0x80-0xA0,
				// 0xE0-0xFF) are taken as the first byte of a two-byte character: one '?' is
				// written and the next byte skipped. The rest, 127 and 0xA1-0xDF, become one '?'.
				// For "aあ", Shift_JIS gives 0x61 0x82 0xA0, which is hashed as "a?".
				if ( ( utfBytes[i] >= 0 ) && ( utfBytes[i] <= 126 ) )
				{
					// 半角文字の場合はそのまま。
					os.write ( utfBytes[i] );
				}
				else if ( ( ( utfBytes[i] >= -128 ) && ( utfBytes[i] <= -96 ) ) || ( ( utfBytes[i] >= -32 ) && ( utfBytes[i] <= -1 ) ) )
				{
					// Shift_JISの１バイト目。常に2バイトなので次のバイトも踏み越える。
					os.write ( '?' );
					i++;
				}
				else
				{
					// それ以外は1バイトなので'？'に変更。
					os.write ( '?' );
				}
			}
			os.close();

			digest.update ( os.toByteArray() );

			return ( digestToHex ( digest ) );
		}
		catch ( Exception e )
		{
		}

		return ( null );
	}

	public static final String inputStreamToString ( InputStream in, String chSet ) {
		byte buf[] = new byte[1024];
		// Returned unchanged when reading or decoding fails, including for an unknown charset
		// name, so an empty result cannot tell failure from an empty stream.
		String outString = "";

		try
		{
			// ByteArrayOutputStreamの生成
			ByteArrayOutputStream stream = new ByteArrayOutputStream();
			int b;

			do
			{
				b = in.read ( buf );

				// read()が-1を返すならEOF
				if ( b < 0 )
				{
					break;
				}

				stream.write ( buf, 0, b );
			}
			while ( true );

			outString = stream.toString ( chSet );
		}
		catch ( Exception e )
		{
		}

		return ( outString );
	}

	/**
	 * ビルドタイプ(リリース/デバッグ)を取得<br>
	 *
	 * @param context
	 *            Androidコンテキスト
	 * @param localStaffsId
	 *            ID
	 * @return 常にfalse
	 */
	public static Boolean isDebugBuild ( Context context, int localStaffsId ) {
		// Returns false for any arguments; neither the context nor the ID is read.
		return false;
	}

	/**
	 * 乱数を返す<br>
	 *
	 * @param range
	 *            値のレンジ(1~range)
	 * @return 乱数(0:range-1)
	 */
	public static final int rand ( int range ) {
		// range must be positive or nextInt throws IllegalArgumentException; for range 6 the
		// result lies in 0..5.
		return ( new Random().nextInt ( range ) );
	}

	/**
	 * InputStreamから、指定したマーカーのところまで読み込んで進める<br>
	 *
	 * @param out
	 *            出力ストリーム<br>
	 *            指定したマーカーまでの出力を書き出す。<br>
	 *            不要ならnullを指定。
	 * @param in
	 *            入力ストリーム
	 * @param marker
	 *            マーカー文字列
	 * @param charset
	 *            マーカー文字コード
	 */
	public static final void skipTo ( OutputStream out, InputStream in, String marker, String charset ) {
		if ( marker != null )
		{
			byte[] markerBytes = null;

			try
			{
				markerBytes = marker.getBytes ( charset );
			}
			catch ( UnsupportedEncodingException e )
			{
			}

			if ( markerBytes != null )
			{
				// buffer is a sliding window as long as the marker, and lengthMinus1Bit is its
				// last index.
				final int lengthMinus1Bit = markerBytes.length - 1;

				// 比較用のバッファを用意
				final byte[] buffer = new byte[markerBytes.length];

				// 比較用のバッファに必要なサイズを読み込み
				try
				{
					int filled = 0;
					// The window is filled completely first; if the stream ends sooner, the bytes
					// read are copied to out and the method returns.
					while ( filled < buffer.length )
					{
						int ret = in.read ( buffer, filled, buffer.length - filled );
						if ( ret < 0 )
						{
							break;
						}
						filled += ret;
					}
					if ( out != null )
					{
						out.write ( buffer, 0, filled );
					}
					if ( filled < buffer.length )
					{
						return;
					}


					// 検索対象を一致するまで検索。
					while ( !Arrays.equals ( markerBytes, buffer ) )
					{
						byte b;

						{
							int ret = in.read();
							if ( ret < 0 )
							{
								break;
							}

							b = ( byte ) ret;
						}

						// バッファを詰める
						for ( int i = 1; i <= lengthMinus1Bit; i++ )
						{
							buffer[i - 1] = buffer[i];
						}

						// 新規データ追加
						buffer[lengthMinus1Bit] = b;

						// 入力途中データのため出力
						if ( out != null )
						{
							out.write ( b );
						}
					}
				}
				catch ( IOException e )
				{
				}
			}
		}
	}

	/**
	 * 日付書式から指定したフォーマットでDate型を返す<br>
	 *
	 * @param date
	 *            日付文字列
	 * @param pattern
	 *            書式
	 * @return Date型
	 */
	public static final Date toDate ( String date, String pattern ) {
		Date dateTime = null;
		final SimpleDateFormat sdf = new SimpleDateFormat ( pattern );

		try
		{
			// Parses with the default locale and time zone; an unparsable date gives null instead
			// of an exception.
			dateTime = sdf.parse ( date );
		}
		catch ( ParseException e )
		{
		}

		return ( dateTime );
	}
}
