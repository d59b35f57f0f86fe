package com.valvirio.android_googleplay.dq1_gp;

/**
 * A fixed number of names, found by index or by name.
 */
public class SLNameList extends SLObject {
  private String[]    names;

  public SLNameList(int sizeNames) {
    names = new String[sizeNames];
  }

  public int indexOf(String name) {
    for (int idx = 0; idx < names.length; idx++) {
      if (name.equals(names[idx])) {
        return idx;
      }
    }
    return -1;
  }

  // An out-of-range index is ignored.
  public void setName(int index, String src) {
    if ((index >= 0) && (index < names.length)) {
      names[index] = src;
    }
  }
}
