package com.valvirio.android_googleplay.dq2_gp;

public class Command {
}
