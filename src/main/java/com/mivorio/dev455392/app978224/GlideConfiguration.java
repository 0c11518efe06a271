package com.mivorio.dev455392.app978224;

import com.bumptech.glide.d.a;
import com.bumptech.glide.f_2;

/**
 * Glide setup hook applied to the builder it is given.
 */
public class GlideConfiguration implements a {
    @Override
    public final void a(f_2 builder) {
        // Requests the ARGB_8888 decode format for loaded images.
        builder.g = com.bumptech.glide.load.a_2.PREFER_ARGB_8888;
    }
}
