/*
 * Holds one control-code regex, compiled once, and the number the message parser returns when that
 * regex matches.
 */
package com.valvirio.android_googleplay.dq1_gp;

import java.util.regex.Pattern;

class Message$Commands {
    public int code;
    public Pattern pattern;

    public Message$Commands(String regex, int code) {
        this.code = code;
        this.pattern = Pattern.compile(regex);
    }
}
