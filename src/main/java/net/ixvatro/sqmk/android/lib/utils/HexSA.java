/*
 * Encrypts and decrypts strings with a public or private key given as hex text, using a Cipher
 * transformation of the form algorithm/mode/padding. Each constructor turns the hex into key bytes
 * and builds the key with KeyFactory under the part before the first slash. encode runs the shared
 * code method on ISO-8859-1 bytes and returns lowercase hex, and decode parses hex and returns
 * ISO-8859-1 text. Failures surface as HexSAException with the original exception as cause.
 */
package net.ixvatro.sqmk.android.lib.utils;

import java.io.UnsupportedEncodingException;
import java.nio.charset.Charset;
import java.security.Key;
import java.security.KeyFactory;
import java.security.spec.PKCS8EncodedKeySpec;
import java.security.spec.X509EncodedKeySpec;

import javax.crypto.Cipher;

import net.ixvatro.sqmk.android.lib.IXVATROApplication;

/** 公開鍵暗号化による暗号化・復号クラス */
public class HexSA {

	/** 文字セット */
	private static final String CHAR_ENCODE = "ISO-8859-1";

	/** シリアルバージョン */
	private static final long serialVersionUID = 1L;

	// 鍵インスタンス
	private Key mKey;

	/** 暗号or複合アルゴリズム */
	private String mCode;

	/**
	 * コンストラクタ<br>
	 *
	 * @param keyStr
	 *            公開鍵文字列
	 * @param code
	 *            暗号or複合アルゴリズム
	 * @throws HexSAException
	 *             HexSA関連例外
	 */
	public HexSA ( String keyStr, String code ) throws HexSAException {
		if ( keyStr == null )
		{
			throw new HexSAException();
		}

		// 初期化
		mKey = null;
		mCode = code;

		// 引数チェック
		String[] tmp = mCode.split ( "/" );

		// The transformation needs at least three slash-separated parts; only the first goes to
		// KeyFactory, while the whole string is later passed to Cipher.getInstance.
		if ( tmp.length < 3 )
		{
			mCode = null;
			throw new HexSAException();
		}

		// 鍵インスタンスを生成
		byte[] data = new byte[keyStr.length() / 2];
		int i, j;

		try
		{
			// Each two hex digits become one byte, so "3082" yields 0x30 then 0x82; with an odd
			// length the last substring runs past the end, and that exception is wrapped below
			// like any key parse failure.
			for ( i = 0, j = 0; i < keyStr.length(); i += 2 )
			{
				data[j] = ( byte ) Integer.parseInt ( keyStr.substring ( i, i + 2 ), 16 );
				j++;
			}

			mKey = KeyFactory.getInstance ( tmp[0] ).generatePublic ( new X509EncodedKeySpec ( data ) );
		}
		catch ( Exception e )
		{
			mKey = null;

			HexSAException e2 = new HexSAException();
			e2.initCause ( e );

			throw e2;
		}
	}

	/**
	 * コンストラクタ<br>
	 * 引数のブーリアンに値を入れれば何でもいいので、適当に。
	 *
	 * @param keyStr
	 *            秘密鍵文字列
	 * @param code
	 *            暗号or複合アルゴリズム
	 * @param b
	 *            引数のブーリアンに値を入れれば何でもいい
	 * @throws HexSAException
	 *             HexSA関連例外
	 */
	public HexSA ( String keyStr, String code, Boolean b ) throws HexSAException {
		// 初期化
		mKey = null;
		mCode = code;

		// 引数チェック
		String[] tmp = mCode.split ( "/" );

		if ( tmp.length < 3 )
		{
			mCode = null;
			throw new HexSAException();
		}

		// 鍵インスタンスを生成
		byte[] data = new byte[keyStr.length() / 2];
		int i, j;

		try
		{
			// Same hex parsing as the public-key constructor, but the bytes are read as a PKCS#8
			// private key; the Boolean only selects this overload and is never read.
			for ( i = 0, j = 0; i < keyStr.length(); i += 2 )
			{
				data[j] = ( byte ) Integer.parseInt ( keyStr.substring ( i, i + 2 ), 16 );
				j++;
			}

			mKey = KeyFactory.getInstance ( tmp[0] ).generatePrivate ( new PKCS8EncodedKeySpec ( data ) );
		}
		catch ( Exception e )
		{
			mKey = null;

			HexSAException e2 = new HexSAException();
			e2.initCause ( e );

			throw e2;
		}
	}


	/**
	 * 暗号化・複合化実行<br>
	 *
	 * @param mode
	 *            モード
	 * @param data
	 *            入力値
	 * @return 出力値
	 * @throws HexSAException
	 *             HexSA関連例外
	 */
	private byte[] code ( int mode, byte[] data ) throws HexSAException {
		// 引数チェック
		if ( ( mKey == null ) || ( mCode == null ) )
		{
			// An instance whose setup failed has no key or transformation, and then the result is
			// null rather than an exception; encode and decode pass this null on.
			return ( null );
		}

		// アルゴリズム毎に暗号or複合
		try
		{
			Cipher code = Cipher.getInstance ( mCode );
			code.init ( mode, mKey );

			// Input is fed in pieces of the cipher's block size, the last piece cut to what
			// remains; doFinal then returns all output at once.
			for ( int i = 0; i < data.length; )
			{
				// 入力値をセット
				int isize = code.getBlockSize();
				if ( ( i + isize ) >= data.length )
				{
					isize = ( data.length - i );
				}
				code.update ( data, i, isize );
				i += isize;
			}

			return ( code.doFinal() );
		}
		catch ( Exception e )
		{
			IXVATROApplication.printStackTrace ( this, e );
			HexSAException e2 = new HexSAException();
			e2.initCause ( e );

			throw e2;
		}
	}

	public String decode ( String str ) throws HexSAException {
		final byte[] data = new byte[str.length() / 2];

		// 復号
		final byte[] decbuf;
		if ( data != null )
		{
			for ( int i = 0; i < data.length; i++ )
			{
				data[i] = ( byte ) ( Integer.parseInt ( str.substring ( i << 1, ( i << 1 ) + 2 ), 16 ) & 0xFF );
			}

			// Cipher.PRIVATE_KEY is passed as the mode; its value equals Cipher.DECRYPT_MODE, so
			// init sets up decryption.
			decbuf = code ( Cipher.PRIVATE_KEY, data );
		}
		else
		{
			decbuf = null;
		}

		// The result bytes are turned into text with the same charset that encode uses.
		return ( decbuf == null ) ? null : new String ( decbuf, Charset.forName ( CHAR_ENCODE ) );
	}

	/** 暗号化 */
	public String encode ( String str ) throws HexSAException {
		byte[] decbuf;

		// エンコード
		try
		{
			// Cipher.PUBLIC_KEY has the same value as Cipher.ENCRYPT_MODE, so this call encrypts.
			decbuf = code ( Cipher.PUBLIC_KEY, str.getBytes ( CHAR_ENCODE ) );
		}
		catch ( UnsupportedEncodingException e )
		{
			HexSAException e2 = new HexSAException();
			e2.initCause ( e );

			throw e2;
		}

		if ( decbuf == null )
		{
			return ( null );
		}

		// 暗号結果を16進文字列に変換
		final StringBuilder str2 = new StringBuilder();
		int i;

		for ( i = 0; i < decbuf.length; i++ )
		{
			String str3 = Integer.toHexString ( decbuf[i] & 0xff );
			// Single-digit values are zero padded, so byte 0x0A becomes "0a", keeping two
			// characters per byte as decode expects.
			if ( str3.length() < 2 )
			{
				str3 = "0" + str3;
			}

			str2.append ( str3 );
		}

		return ( str2.toString() );
	}

	/** HexSAクラスの例外クラス */
	public class HexSAException extends Exception {

		/** シリアルバージョン */
		private static final long serialVersionUID = 1L;

		/**
		 * コンストラクタ<br>
		 */
		public HexSAException () {
			super();
		}
	}
}
