package com.norrerel.bizimokey.haptics;

public final class R { private R() {} }
