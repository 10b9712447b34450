package com.mojang.blaze3d.pipeline;

import com.mojang.renderpearl.api.GpuFormat;

import org.jspecify.annotations.Nullable;

/** Stand-in for an off-screen render target made by a caller. */
public class TextureTarget extends RenderTarget {
    public TextureTarget(String label, int width, int height, GpuFormat color, @Nullable GpuFormat depth) {
        super(label, width, height, color, depth);
    }
}
