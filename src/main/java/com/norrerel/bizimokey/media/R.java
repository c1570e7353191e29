package com.norrerel.bizimokey.media;

public final class R {

    private R() {}
}
