package com.mojang.renderpearl.api.textures;

import com.mojang.renderpearl.api.GpuFormat;

/** Stand-in for a GPU texture: its label, format and size; closing it frees it on the device. */
public final class GpuTexture implements AutoCloseable {
    private final String label;
    private final GpuFormat format;
    private final int width;
    private final int height;
    private Runnable onClose;

    public GpuTexture(String label, GpuFormat format, int width, int height, Runnable onClose) {
        this.label = label;
        this.format = format;
        this.width = width;
        this.height = height;
        this.onClose = onClose;
    }

    public GpuFormat getFormat() {
        return format;
    }

    public boolean isClosed() {
        return onClose == null;
    }

    @Override
    public void close() {
        if (onClose != null) {
            onClose.run();
            onClose = null;
        }
    }

    @Override
    public String toString() {
        return label + " " + width + "x" + height;
    }
}
