/*
 * Fixed-size table of names addressed by slot index. Lookups use a linear search with equals.
 * Out-of-range indices make get return null and set do nothing.
 */
package com.valvirio.android_googleplay.dq3_gp;

public class SLNameList extends SLObject {
    private String[] names;

    public SLNameList(int size) {
        super();
        clearText();
        this.names = new String[size];
    }

    private void init() {
    
    }

    private void clearText() {
        init();
    }

    @Override
    public void reset() 
    {
        super.reset();
        init();
    }

    /**
     * Returns the first matching slot, or -1 if there is none; empty slots are skipped, so a null
     * name is never found.
     */
    public int indexOf(String name) {
        for (int i = 0; i < this.names.length; i++) {
            if (this.names[i] != null && this.names[i].equals(name)) {
                return i;
            }
        }
        return -1;
    }

    public String get(int index) {
        if ((index >= 0) && (index < this.names.length)) {
            return this.names[index];
        }
        return null;
    }

    public void set(int index, String name) {
        if ((index >= 0) && (index < this.names.length)) {
            if (this.names[index] != null) {
                this.names[index] = null;
            }
            // Stores a new String copy; a null name throws NullPointerException in the String
            // constructor.
            this.names[index] = new String(name);
        }
    }

}
