package com.norrerel.bizimokey.odeme;

public final class R {

    private R() {}
}
