package com.bumptech.glide.load.p.h;

import com.bumptech.glide.load.i_2;
import com.bumptech.glide.load.n.v;

import java.nio.ByteBuffer;

/**
 * Converts a resource of type c_2 into a byte-array resource built from the ByteBuffer that c()
 * returns.
 */
public class d_2 implements e_2<com.bumptech.glide.load.p.g.c_2, byte[]> {
    @Override
    public v<byte[]> a(v<com.bumptech.glide.load.p.g.c_2> resource, i_2 options) {
        // The buffer is read straight from the wrapped resource, so that resource must still be
        // valid when this runs.
        ByteBuffer buffer = resource.get().c();
        return new com.bumptech.glide.load.p.d.b_2(c.b.a.s.a.c(buffer));
    }
}
