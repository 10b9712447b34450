package com.mojang.blaze3d.pipeline;

import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.renderpearl.api.GpuFormat;
import com.mojang.renderpearl.api.textures.GpuTexture;
import com.mojang.renderpearl.api.textures.GpuTextureView;

import org.jspecify.annotations.Nullable;

/** Stand-in for a render target: a colour texture and an optional depth texture of one size. */
public class RenderTarget {
    /**
     * Set once here; in Minecraft's RenderTarget, width and height change on resize.
     */
    public final int width;
    public final int height;
    private @Nullable GpuTexture colorTexture;
    private @Nullable GpuTexture depthTexture;

    public RenderTarget(String label, int width, int height, GpuFormat color, @Nullable GpuFormat depth) {
        this.width = width;
        this.height = height;
        this.colorTexture = RenderSystem.getDevice().createTexture(label, color, width, height);
        this.depthTexture = depth == null ? null
                : RenderSystem.getDevice().createTexture(label + " depth", depth, width, height);
    }

    public @Nullable GpuTexture getColorTexture() {
        return colorTexture;
    }

    public @Nullable GpuTexture getDepthTexture() {
        return depthTexture;
    }

    /**
     * A new view is made on each call; Minecraft's RenderTarget returns one view kept per texture.
     */
    public @Nullable GpuTextureView getColorTextureView() {
        return colorTexture == null ? null : new GpuTextureView(colorTexture);
    }

    public @Nullable GpuTextureView getDepthTextureView() {
        return depthTexture == null ? null : new GpuTextureView(depthTexture);
    }

    public void destroyBuffers() {
        if (colorTexture != null) {
            colorTexture.close();
        }
        if (depthTexture != null) {
            depthTexture.close();
        }
        colorTexture = null;
        depthTexture = null;
    }
}
