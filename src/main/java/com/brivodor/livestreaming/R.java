package com.brivodor.livestreaming;

public final class R {}
