/*
 * A dialog type with no members beyond SLDialog.
 */
package com.valvirio.android_googleplay.dq2_gp;

public class FinishDialog extends SLDialog {}
