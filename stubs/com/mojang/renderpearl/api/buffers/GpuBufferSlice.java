package com.mojang.renderpearl.api.buffers;

import java.nio.ByteBuffer;

/** Stand-in for a range of a GPU buffer, as bound to a uniform block. */
public record GpuBufferSlice(GpuBuffer buffer, int offset, int length) {
    public void write(ByteBuffer data) {
        if (data.remaining() > length) {
            throw new IllegalArgumentException(data.remaining() + " bytes do not fit " + this);
        }
        data.get(buffer.bytes, offset, data.remaining());
    }

    @Override
    public String toString() {
        return buffer + "[" + offset + "+" + length + "]";
    }
}
