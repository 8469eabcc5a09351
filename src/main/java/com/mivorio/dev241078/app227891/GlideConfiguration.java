package com.mivorio.dev241078.app227891;

import unnamed.DecodeFormat;
import unnamed.GlideBuilder;
import unnamed.vu;

public class GlideConfiguration implements vu {
    @Override
    public final void a(GlideBuilder builder) {
        // Requests 32-bit ARGB decoding, which uses 4 bytes per pixel and keeps alpha.
        builder.decodeFormat = DecodeFormat.PREFER_ARGB_8888;
    }
}
