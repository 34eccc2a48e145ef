package com.evderel.ayahkukirimkan.doa.music.remix;

import com.bumptech.glide.GlideBuilder;
import com.bumptech.glide.d.a;
import com.bumptech.glide.load.DecodeFormat;

public class GlideConfiguration implements a {

    @Override
    public final void a(final GlideBuilder builder){
        // Decoded bitmaps use 32-bit ARGB instead of a lower-memory format, so images keep full
        // colour and alpha.
        builder.g = DecodeFormat.PREFER_ARGB_8888;
    }
}
