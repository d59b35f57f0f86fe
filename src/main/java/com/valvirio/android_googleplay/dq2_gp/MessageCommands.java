/*
 * Pairs a compiled command regex with the code that Message's switch acts on.
 */
package com.valvirio.android_googleplay.dq2_gp;

import java.util.regex.Pattern;

class MessageCommands
{
	public int code;
	public Pattern pattern;
	
	public MessageCommands(String regex, int num)
	{
		code = num;
		pattern = Pattern.compile(regex);
	}
}
