/*
 * Base class carrying one text string, empty on construction, plus a reset hook that does nothing
 * here and that subclasses override to release their own state.
 */
package com.valvirio.android_googleplay.dq2_gp;

public class SLObject {
  protected String text;        // Simple string stored by object.

  //---------------- Constructor ------------------------------------------

  public SLObject() { 
    init();
  }
  private void init() {
    resetText();
  }
  
  private void resetText() {
    text = "";
  }
  public void reset() {
  }
  //---------------- Accessors --------------------------------------------
  public String   getText() { return new String(text); }
  public void			setText(String val) { text = val; }

}
