/*
 * Holds a fixed number of name slots, set by index and found by exact string match. Out-of-range
 * indices are ignored on write and give null on read.
 */
package com.valvirio.android_googleplay.dq2_gp;

public class SLNameList extends SLObject {
  private String[]    names;

  public SLNameList(int sizeNames) {
    resetText();
    names = new String[sizeNames];
  }

  private void init() {
  }
  
  private void resetText() {
    init();
  }

  //参照系
  public int indexOf(String name) {
    // 文字列の一致
    for(int idx=0; idx<names.length; idx++){
      // Slots that were never set are skipped.
      if(names[idx] != null && names[idx].equals(name)){
        // When a name is stored twice the lowest slot wins; -1 means no slot matched.
        return idx;
      }
    }
    return -1;
  }
  public String getName(int idx) { 
    if((idx >= 0) && (idx < names.length)){
      return names[idx]; 
    }
    return null;
  }
  
  
  // 再設定
  @Override
  public void reset() {
    super.reset();
    init();
  }

  // 文字列設定
  public void setName(int index, String src) {
    if((index >= 0) && (index < names.length)){
      // 設定されていれば、解放
      if(names[index] != null){
        names[index] = null;
      }
      //設定
      names[index] = new String(src);
    }
  }
}
