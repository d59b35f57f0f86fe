/*
 * Overrides entry reading: it loads a whole file named by index and decodes it with that entry's
 * own key.
 */
package com.valvirio.android_googleplay.dq2_gp;

public class SLResSoundData extends SLResData{
  private byte[][]					sampleKeys;
  // ファイル名を配列分作成する為、取得する。
  private SLNameList				names;

  @Override
  public SLBinary	readEntry(int index){    
    SLBinary		bin = readWhole(names.getName(index));
    // キーの適用
    bin.decode(sampleKeys[index], 4, 0);
    return bin;
  }

}
