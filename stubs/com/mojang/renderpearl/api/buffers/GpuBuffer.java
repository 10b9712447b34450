package com.mojang.renderpearl.api.buffers;

/** Stand-in for a GPU buffer: keeps the bytes written to it. */
public final class GpuBuffer {
    private final String label;
    final byte[] bytes;

    public GpuBuffer(String label, long size) {
        this.label = label;
        this.bytes = new byte[Math.toIntExact(size)];
    }

    public GpuBufferSlice slice(long offset, long length) {
        if (offset < 0 || length < 0 || offset + length > bytes.length) {
            throw new IllegalArgumentException("Slice " + offset + "+" + length + " outside " + label
                    + " of " + bytes.length + " bytes");
        }
        return new GpuBufferSlice(this, (int) offset, (int) length);
    }

    @Override
    public String toString() {
        return label;
    }
}
