package com.ixvelix.crosspromosdk;

public final class R {
    private R() {}
}
