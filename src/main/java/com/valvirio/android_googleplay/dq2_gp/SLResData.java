/*
 * Reads named entries from a packed archive held in an app resource (openById, openByName) or a
 * named file (openFile), optionally decoding each read with a 4-byte key. init reads the index up
 * front: a count and length-prefixed names go into nameList, then an offset table that parseIndex
 * turns into absolute positions. readByName maps a name to its index, and readEntry pulls that
 * byte range through readRaw. readRaw chooses resource or file loading by sourceType, and for
 * named files fileMode chooses raw resource or data file.
 */
package com.valvirio.android_googleplay.dq2_gp;

public class SLResData extends SLObject {
  protected String				fileName;					// 
  /**
   * Absolute start offsets, one more than the entry count, so entry i spans offsets[i] to
   * offsets[i+1].
   */
  protected int[]				offsets;
  protected int[]				sizes;
  protected short[]				handles = null;				// ハンドル
  /**
   * When this is above 0, readEntry takes lengths from sizes instead of offset gaps.
   */
  protected int					sizeCount;

  protected int					resId;						// 
  protected boolean				fileMode;
  /**
   * 0 after openResource, 0x01 after openNamed and -1 before either; readRaw and getSize branch on
   * it.
   */
  protected int					sourceType;
    // 処理の際のキー設定
    protected byte[]              key = null;
	
  // ファイル名を配列分作成する為、取得する。
  protected  SLNameList				nameList;
  
  // パスのセット
  protected String					prefix;				// パス
  
  //コンストラクタ内部での設定
  private void resetState(){
    offsets	= null;
    resId	= 0;
    sourceType = -1;
    
    fileName 	= null;
    prefix 		= null;
    
    handles		= null;
    sizeCount	= 0;
    fileMode	= true;
  }

  private void init4(){
    resetState();	// ファイルリソース系の初期化
  }
  
  
  //---------------- Constructor ------------------------------------------
  public SLResData(){
    init4();
  }
  public SLResData(int key){  
    init4();
    // キーをバイト配列として保存する。
    if(key != 0) {
        // The int is split low byte first, so 0x11223344 becomes 44 33 22 11. A key of 0 leaves
        // key null, and nothing is decoded.
        this.key = new byte[4];
        for(int i = 0; i < 4; i++){
            this.key[i] = (byte)(key & 0xff);
            key >>= 8;
        }
    }
  }
  // ------------------------------------------
  // 生成系
  // ------------------------------------------
    

  // リソース名から開く
  public static SLResData	openByName(String name, int type){
    return openById(SLFunc.rawResourceId(name), type);
  }
  // IDから開く
  public static SLResData	openById(int resId, int type){
    // The type argument becomes the decoding key. A failed open resets the reader and returns null
    // instead of a half-opened one.
    SLResData manager = new SLResData(type);
    // 開けない場合は、null
    if(!manager.openResource(resId)){
      manager.reset();
      manager = null;
    }
    return manager;
  }
  // ファイルから開く
  public static SLResData	openFile(String prefix_, String name, int type, boolean useFileMode){
    // managerの作成
    SLResData manager = new SLResData(type);
    // prefix must be set before openNamed, because init already reads through resolvePath.
    manager.setPrefix(prefix_);
    // 開くことが出来ない場合は、null
    if(!manager.openNamed(name, useFileMode)){
      manager.reset();
      manager = null;
    }
    return manager;
  }  

  // ------------------------------------------
  // 公開系
  // ------------------------------------------
    
  // リソース名
  public SLBinary readByName(String name) {
    SLBinary bin = new SLBinary();
    // 名前からインデックスを取得
    int index = nameList.indexOf(name);
    // An unknown name gives an empty SLBinary, not null.
    if(index != -1){
      return readEntry(index);
    }
    return bin;
  }
  // 読み込み
  protected SLBinary  readRange(String filename_, int off, int size){
    SLBinary bin = null;
    // フルパスの形成を行う
    String path = resolvePath(filename_);
    // 形式にそってバイナリの読み込みを行う。
    if(fileMode){
      // fileMode is true by default, which reads a raw resource by path; false reads a data file.
      // Only a reader opened by name can change it.
      bin = SLFile.loadRawResource(path, off, size);
    } else {
      bin = SLFile.loadDataFile(path, off, size);
    }
    return bin;
  }
  //---------------- Memory Management ------------------------------------

  @Override
  public void reset() { 
    // Handles are released before resetState runs, because resetState drops the handles array.
    resetText();            // 配列の参照を開放する。    
    super.reset();	
    resetState();			// 初期化する。
  }
    
  // ------------------------------------------
  // ファイル読み込み系
  // ------------------------------------------

  // ID
  public boolean openResource(int resId_){
    resId = resId_;
    fileName = SLFunc.resourceEntryName(resId_);
    sourceType = 0;
    return init(); 
  }
    
  // バイナリからインデックスの読み込み
  public boolean parseIndex(SLBinary buffer, int offset) {
    short 				totalNum;
    // The labelled do-while(false) acts as a jump: each failure breaks out to the single return
    // false.
    worker:
    do {
      
        // 読み込んだデータがある場合以外は解析しない
        if(!buffer.hasBuffer()){
        break worker;
        }
      
      resetText();
      
      try {
        totalNum = buffer.readShort();
        offsets = new int[totalNum + 1];
        
        // offsetsのテーブル設定
        offsets[0] = (totalNum * 4 + 2) + offset;
        for(int i=0; i<totalNum; i++){
          offsets[i + 1] = buffer.readInt() + offsets[i];
        }

      } catch(Exception e) {
        resetText();
        break worker;
      }
      // 読み込み完了
      return true;
    } while(false);
    // 読み込みに失敗
    return false;
  }
  
  // ファイル名を登録
  public boolean openNamed(String fileName_, boolean useFileMode) {
    // 情報のセット
    fileName	= fileName_;
    sourceType	= 0x01;
    setFileMode(useFileMode);
    return init();
  }
    
  // ファイルモード
  public boolean setFileMode(boolean flag){
    boolean result = true;
    // ファイル名で開いた場合のみ設定できる。
    switch(sourceType){
    // Only a reader opened by file name accepts a mode change; otherwise this returns false and
    // fileMode is unchanged.
    case 0x01:
      fileMode = flag;
      break;
    default:
      result = false;
      break;
    }
    return result;
  }  
  
  // インデックスを指定してデータを読み込む。
  public SLBinary	readEntry(int index) {
    SLBinary		bin = new SLBinary();
    // offsets.length - 1 is the entry count, so the last valid index still has an end offset.
    // Out-of-range or empty entries give an empty SLBinary.
    if((index < 0)||(index >= offsets.length - 1)){ return bin; }
    
    if(sizeCount > 0){
      if(sizes[index] <= 0){ return bin; }
      bin = readRaw(offsets[index],  sizes[index]);
    } else {
      if((offsets[index + 1] - offsets[index]) <= 0){ return bin; }
      bin = readRaw(offsets[index], offsets[index + 1] - offsets[index]);
    }
    // バイナリの復号
    if(key != null) {
        // Decoding is given the absolute file offset of the first byte, just as init passes 0, 2
        // and totalOffset.
        bin.decode(this.key, 4, offsets[index]);
    }
    
    return bin;
  }
  
  // 範囲を指定して直接読み込む。
  protected SLBinary	readRaw(int off, int size){
    SLBinary		bin;
    switch(sourceType){
    case 0x01:
      // ファイル読み込み
      bin = readRange(fileName, off, size);
      break;
    default:
      // リソースファイル読み込み
      bin = SLFile.loadResource(resId, off, size);
      break;
    }
    return bin;
  }
  
  // ------------------------------------------
  // アクセス系
  // ------------------------------------------

  public void setPrefix(String str){ 
    this.prefix = str;
  }
  
  // 初期化
  protected boolean init(){
    // キーに応じたファイルの読み込みを行う。
    SLBinary		headBuffer = readRaw(0x00, 0x02);
    // キーに応じた復号
    if(key != null) {
        headBuffer.decode(this.key, 4, 0);
    }
    // Layout: a 2-byte name count, then each name as a 2-byte length and its bytes, then a second
    // count and the size table that parseIndex reads.
    short			entries = headBuffer.readShort();
    headBuffer.init();
    // リソースアクセス時の、ファイル名の情報のバイトサイズが不明のため、
    // 暫定的に一件あたり128バイト設けておく。
    nameList = new SLNameList(entries);  
    // リソースにアクセスし、Index部分を読み込み
    SLBinary		indexBuffer = readRaw(0x02, SLMath.minInt(getSize(), entries * 128));	
    // キーに応じた復号
    if(this.key != null) {
        indexBuffer.decode(this.key, 4, 2);
    }
      
    // Indexの解析を実行
    int totalOffset = 0x02;
    // The read allows 128 bytes per entry, capped by the file size. totalOffset adds len+2 per
    // name, so names of 5 and 7 bytes put the offset table at 2+7+9 = 18.
    for(int idx=0; idx<entries; idx++){
      // サイズを指定
      short len = indexBuffer.readShort();
      // stringを解釈する
      String m = SLFunc.bytesToString(indexBuffer.getBuffer(), indexBuffer.getPosition(), len);
      nameList.setName(idx, m);
      indexBuffer.skip(len);
      // 次の頁
      totalOffset += (len + 2);
    }
    // リソースバッファの廃棄
    indexBuffer.init();
      
    // オフセットの読み込み
    headBuffer = readRaw(totalOffset, 0x02);
    // キーに応じた復号
    if(this.key != null) {
        headBuffer.decode(this.key, 4, totalOffset);
    }
    // This second count sizes the re-read of count*4+2 bytes starting at the table.
    entries = headBuffer.readShort();
    headBuffer.init();
    // 再度読み込みを行う。
    indexBuffer = readRaw(totalOffset, entries * 4 + 2);
    // キーに応じた復号
    if(this.key != null) {
        indexBuffer.decode(this.key, 4, totalOffset);
    }
    boolean result = parseIndex(indexBuffer, totalOffset);
    indexBuffer.init();
    return result;
  }
  
  // ------------------------------------------
  // 内部処理系
  // ------------------------------------------
  // Pathの解釈を行う。
  public String resolvePath(String filename_){
    // A missing prefix or file name is left out, so two nulls give an empty path.
    String path = "";
    // prefixが存在する場合に、パスを作成する。
    if(prefix != null){
      path += prefix;
    }
    if(filename_ != null){
      // フルパスの形成を行う
      path += filename_;
    }
    return path;
  }  
  

  protected SLBinary readWhole(String filename_){
    SLBinary bin = null;
    // フルパスの形成を行う
    String path = resolvePath(filename_);
    // モードに応じて読み込む。
    if(fileMode){
      bin = SLFile.loadWholeResource(path);
    } else {
      bin = SLFile.loadDataFileFully(path);
    }
    // 読み込み完了
    return bin;
  }
  
  protected int  getFileLength(String filename_){
    int resultSize = 0;
    // フルパスの形成を行う
    String path = resolvePath(filename_);
    // モードに応じてサイズを取得する。
    if(fileMode){
      resultSize = SLFile.rawResourceSize(path);
    } else {
      resultSize = SLFile.dataFileSize(path);
    }
    return resultSize;
  }

  // ------------------------------------------
  // 破棄系
  // ------------------------------------------
  public void resetText() {
    // 吸い出しファイルハンドルを開放
    if(handles != null){
      for(int idx=0; idx<handles.length; idx++){
        // Slots holding -1 are skipped.
        if(handles[idx] != -1){
          SLFile.ReleaseBuffer(handles[idx]);
        }
      }
    }
    // 配列を開放
    handles		= null;
  }
    
  // ファイルサイズ
  public int        	getSize(){
    // For named files this is the file length under the current mode; otherwise it is the resource
    // size.
    int	size = 0x00;
    switch(sourceType){
    case 0x01:
    size = (int)getFileLength(fileName);
    break;
    default:
    size = SLFile.sizeOfResource(resId);
    break;
    }
    return size;
  }

  // ---- the names the game reads entries by
  public SLBinary open(String name) { return readByName(name); }
  /**
   * These aliases, like open above, all forward to readByName.
   */
  public SLBinary load(String name) { return readByName(name); }
  public SLBinary loadBinary(String name) { return readByName(name); }
  public SLBinary path(String name) { return readByName(name); }
  public SLBinary get(String name) { return readByName(name); }

  // Pixels only; the battle makes its texture from them
  public SLBitmap loadBitmap(String name) { SLBinary bin = readByName(name); return bin == null ? null : SLImage.load(bin, 2); }
  /** The icon of the battle's corner button. */
  public SLImage buttonIcon;
}
