package com.ixlerel.dev5820.app63058;

import com.bumptech.glide.f_2;

public class GlideConfiguration implements com.bumptech.glide.d.a_2 {

    @Override
    public final void a(final f_2 builder) {
        // Images decode as ARGB_8888, trading memory for full colour depth.
        builder.g = com.bumptech.glide.load.a_2.PREFER_ARGB_8888;
    }
}
