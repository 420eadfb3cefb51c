/*
 * Exposes the raw bytes behind a decoded GIF as a byte-array resource. transcode reads the
 * drawable's ByteBuffer and copies its contents into a new BytesResource.
 */
package com.bumptech.glide.load.p.h;

import com.bumptech.glide.load.Options;
import com.bumptech.glide.load.engine.Resource;
import com.bumptech.glide.load.resource.bytes.BytesResource;
import com.bumptech.glide.load.resource.gif.GifDrawable;
import com.bumptech.glide.load.resource.transcode.ResourceTranscoder;
import com.bumptech.glide.util.ByteBufferUtil;

import java.nio.ByteBuffer;

/**
 * Converts a GifDrawable resource into a byte-array resource built from the ByteBuffer that
 * getBuffer() returns.
 */
public class GifDrawableBytesTranscoder implements ResourceTranscoder<GifDrawable, byte[]> {
    @Override
    public Resource<byte[]> transcode(Resource<GifDrawable> resource, Options options) {
        ByteBuffer buffer = resource.get().getBuffer();
        // Only the bytes are carried over; the GifDrawable resource passed in is left as it was.
        return new BytesResource(ByteBufferUtil.toBytes(buffer));
    }
}
