package com.norrerel.bizimokey.livekit;

public final class R { private R() {} }
