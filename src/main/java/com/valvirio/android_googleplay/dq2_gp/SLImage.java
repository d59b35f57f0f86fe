/*
 * Builds SLImage objects from encoded image bytes. It parses 8-bit palette BMP data itself, and
 * any other format, or a BMP it rejects, goes to the inherited loadImage. loadImageWithFlags
 * checks the BM signature, lets readBmpHeader fill palette and paletteIndices, then applies the
 * option bits. init later expands those indices through the palette into an ARGB_8888 Bitmap. The
 * remaining static and instance methods forward to this loader or to setNearest.
 */
package com.valvirio.android_googleplay.dq2_gp;

import android.graphics.Bitmap;

// SLImage
//
public class SLImage extends SLBitmap {
  protected byte[]              rgbBuffer = new byte[3];
  protected int                 sourceX, sourceY;
    
  //---------------- Static Function --------------------------------------

  // 画像の読み込み（デフォルトのフラグを使用する）
  public static SLImage loadImage(SLBinary binary) {
    // 260 is 0x100 | 0x04: create the texture, then free the pixel data, without the 0x02 pixel
    // build.
    return loadImageWithFlags(binary, 260);
  }
  /*
  画像の読み込み
  BMP（8bpp）の場合は直接ヘッダーを解析し、それ以外は汎用の読み込みを行う。
  flags:
  0x10  setNearestMag(true)
  0x20  setNearestMin(true)
  0x02  ピクセルデータの生成
  0x04  テクスチャの生成
  0x100 ピクセルデータの開放
  */
  public static SLImage loadImageWithFlags(SLBinary binary, int flags) {
    SLImage			image 	= null;
    SLImage			img2		= null;
    
    if(binary.hasBuffer()) {
      // 元画像として読み込む
      byte[] conts = binary.getBuffer();
    
      // この時点でBMPかどうかをチェックしてみる
      if((conts[0x00] == 'B') && (conts[0x01] == 'M')){
        // 先にデータを保存しておく。
        img2 = new SLImage();
        img2.data	= conts;
        // This returns false on an unhandled header size, a negative height, a depth other than 8
        // bits or a failed allocate. The image is then consumed and the bytes fall through to the
        // generic loader below.
        if( img2.readBmpHeader(binary, flags)) {
          // 各種機能の設定
          if((flags & 0x10) != 0)				img2.setNearestMag(true);
          if((flags & 0x20) != 0)				img2.setNearestMin(true);
          // 同じようにpixelsへの読み込みを行う。
          if((flags & 0x02) != 0)			img2.init();
          if((flags & 0x04) != 0)			img2.createTexture();
          if((flags & 0x100) != 0)			img2.releasePixels();
          // 破棄
          binary.init();
          return img2;
        } else {
          // 解放
          if(img2 != null){
            image = null;
            SLFunc.consume(img2); img2 = null;
          }
        }
      }

      image 		= new SLImage();
      image.data 	= conts;
      // 失敗した場合、解放を行う。
      if(!image.loadImage(binary.getBuffer())) {
        if(image != null) {
          // 解放
          SLFunc.consume(image); image = null;
        }
      } else {
        // 各種機能の設定
        if((flags & 0x10) != 0)	image.setNearestMag(true);
        if((flags & 0x20) != 0)	image.setNearestMin(true);
        // 同じようにpixelsへの読み込みを行う。
        if((flags & 0x02) != 0) 	image.init();
        if((flags & 0x04) != 0) 	image.createTexture();
        if((flags & 0x100) != 0) 	image.releasePixels();
      }
      //破棄
      if(image != null) {
        image.data	= null;
      }
    }
    
    return image;
  }
    
  //---------------- Constructor ------------------------------------------

  public SLImage() {
    resetFields();
  }

  private void resetFields() {
    sourceX = sourceY = -1;
  }

  @Override
  public Bitmap init() {
    if(bitmap == null) {
      // 0x01 is the format readBmpHeader passes to allocate; other formats are expanded by the
      // parent class.
      if(format != 0x01) {
        return super.init();
      } else {
        // カラーパレットを使用する場合、その処理を行う。
        // 一度カラーパレットをR8G8B8A8に変換し、テクスチャにそのカラー情報を
        // ビルドする。
        int				pos_src, pos_dst;
        //テクスチャピクセルデータの生成
        int[]			pixels = new int[textureWidth * textureHeight];
        byte[]			srcs = paletteIndices;
        int				width = imageWidth, height  = imageHeight;
        int				tex_width = textureWidth;
        byte[]			palette = this.palette;
        // Destination rows step by textureWidth and source rows by imageWidth, so texels outside
        // the image stay 0 (fully transparent). For example, in a 10-wide image inside a 16-wide
        // texture, pixel (2,3) reads index 32 and writes slot 50.
        for(int y=0; y<height; y++){
          for(int x=0; x<width; x++){
            pos_dst = tex_width * y + x;
            pos_src = width * y + x;
            // Each palette entry takes 4 bytes, and the entry bytes are packed as ARGB: byte3<<24 |
            // byte0<<16 | byte1<<8 | byte2.
            int r_bit = (palette[0 + (srcs[pos_src] & 0xff) * 4] & 0xff)<<16;
            int g_bit = (palette[1 + (srcs[pos_src] & 0xff) * 4] & 0xff)<<8;
            int b_bit = (palette[2 + (srcs[pos_src] & 0xff) * 4] & 0xff);
            int a_bit = (palette[3 + (srcs[pos_src] & 0xff) * 4] & 0xff)<<24;
            pixels[pos_dst] = r_bit | g_bit | b_bit | a_bit;
          }
        }
        //ビットマップの生成
        bitmap =  Bitmap.createBitmap(pixels, textureWidth, textureHeight, Bitmap.Config.ARGB_8888);
      }
    }
    return bitmap;
  }
    
  /*
   * BMP画像ビットマップの読み込み
   */
  public boolean readBmpHeader(SLBinary bin, int flags) {
    int				width, height;
    short				bitCount;
    int				offset;
    int				biSize;
    byte[]			tmpPalette = null;
    boolean         result = false;
    
    // BMP header fields are little-endian. The 14-byte file header is walked first: signature, a
    // file size that is read and dropped, four reserved bytes, then the pixel data offset.
    bin.setLittleEndian();
    bin.skip(0x02);
    
    bin.readInt();
    bin.skip(0x04);
    
    offset  = bin.readInt();
    biSize  = bin.readInt();
    
    // biSize
    if(biSize ==  0x28) {
      // A 40-byte info header: width, height, planes, bit count, compression, image size and four
      // more 4-byte fields, leaving the cursor at 54 where the palette starts.
      width 		= bin.readInt();
      height 		= bin.readInt();
      bin.skip(0x02);
      bitCount		= bin.readShort();
      bin.skip(0x04);
      bin.readInt();
      bin.skip(0x04);
      bin.skip(0x04);
      bin.skip(0x04);
      bin.skip(0x04);
    } else if(biSize ==  0x0c) {
      // 短縮系のヘッダーの読み込みを行う。
      width   = bin.readShort();
      height	= bin.readShort();
      bin.skip(0x02); 
      bitCount= bin.readShort();
    } else {
      // 現状BMPとしては未対応
      return result;
    }
    
    // 未対応
    if((height <0) || (bitCount != 8)){
      // Only 8-bit images pass; a negative height, which BMP uses for top-down rows, is rejected
      // as well.
      return result;
    }
    // 空データとして初期化を行う。
    if(!allocate(0x01, width, height, true)) {
      return result;
    }
    // カラーパレットを読み込む
    // カラーパレットはBGRの順で格納されているので逆順に格納する。
    tmpPalette = new byte[0x400];
    // Exactly 256 four-byte entries are read whatever the header says. File order B,G,R becomes
    // R,G,B with alpha forced to 0xff, the layout init expects.
    for(int r=0,xx=0; r<256; r++,xx+=4) {
      tmpPalette[xx+0x03] = (byte)0xff;
      tmpPalette[xx+0x02] = (byte)(bin.readByte() & 0xff);
      tmpPalette[xx+0x01] = (byte)(bin.readByte() & 0xff);
      tmpPalette[xx+0x00] = (byte)(bin.readByte() & 0xff);
      bin.skip(0x01);
    }
    // Palette保存
    palette = tmpPalette;
    
    // image bufferの作成
    paletteIndices = new byte[width * height * (bitCount / 8)];
    
    // image bufferの読み込み
    // Each file row is padded to a multiple of 4 bytes; the padding is dropped here.
    int rowStride = (width * (bitCount / 8) + 3) & ~3;
    // Rows are copied in file order, not flipped. Width 10 gives a stride of (10+3)&~3 = 12, so 2
    // padding bytes per row are dropped.
    for(int y=0; y<height; y++) {
      System.arraycopy(bin.getBuffer(), offset + rowStride * y, paletteIndices, width * (bitCount / 8) * y, width * (bitCount / 8));
    }
    return true;
  }

    public static SLImage load(SLBinary binary, int flags) {
        return loadImageWithFlags(binary, flags);
    }

    public static SLImage create(SLBinary binary, int flags) {
        return loadImageWithFlags(binary, flags);
    }

    public int width() {
        return getImageWidth();
    }

    public int height() {
        return getImageHeight();
    }

    public void setFilter(boolean smooth) {
        // smooth true turns nearest sampling off; setSmoothing and setSmooth do the same.
        setNearest(!smooth);
    }

    // Keeps the pixels after the texture upload, so the image can be drawn into again
    private boolean persistent;

    public void setPersistent(boolean persistent) {
        this.persistent = persistent;
    }

    public void setSmoothing(boolean smooth) {
        setNearest(!smooth);
    }

    public void setSmooth(boolean smooth) {
        setNearest(!smooth);
    }

    /** An image over the pixels of another bitmap. */
    public static SLImage create(SLBitmap source, int flags) {
        SLImage image = new SLImage();
        if (source != null && source.bitmap != null) {
            // The Bitmap object is shared, not copied; a null source or one without a Bitmap
            // yields an empty image.
            image.bitmap = source.bitmap;
            image.imageWidth = source.imageWidth;
            image.imageHeight = source.imageHeight;
        }
        return image;
    }
}
