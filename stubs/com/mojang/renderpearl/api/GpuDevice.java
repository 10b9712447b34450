package com.mojang.renderpearl.api;

import com.mojang.renderpearl.api.buffers.GpuBuffer;
import com.mojang.renderpearl.api.buffers.GpuBufferSlice;
import com.mojang.renderpearl.api.commands.RenderPass;
import com.mojang.renderpearl.api.textures.GpuTexture;
import com.mojang.renderpearl.api.textures.GpuTextureView;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.OptionalDouble;
import java.util.function.Supplier;

/**
 * Stand-in for the GPU device: a plain device that renders nothing. It records each render pass of
 * the current frame, keeps the bytes written to its buffers and counts the textures alive.
 */
public final class GpuDevice {
    private static final DeviceInfo INFO = new DeviceInfo(false);
    private final List<RenderPass> passes = new ArrayList<>();
    private int liveTextures;

    public DeviceInfo getDeviceInfo() {
        return INFO;
    }

    public GpuBuffer createBuffer(Supplier<String> label, int usage, long size) {
        return new GpuBuffer(label.get(), size);
    }

    public GpuTexture createTexture(String label, GpuFormat format, int width, int height) {
        liveTextures++;
        return new GpuTexture(label, format, width, height, () -> liveTextures--);
    }

    public CommandEncoder createCommandEncoder() {
        return new CommandEncoder();
    }

    /** Passes recorded since the last {@link #beginFrame()}. */
    public List<RenderPass> passes() {
        return passes;
    }

    public void beginFrame() {
        passes.clear();
    }

    public int liveTextures() {
        return liveTextures;
    }

    /** OpenGL keeps depth in -1..1 here, as on the real default backend. */
    public record DeviceInfo(boolean isZZeroToOne) {}

    public final class CommandEncoder {
        public void writeToBuffer(GpuBufferSlice slice, ByteBuffer data) {
            slice.write(data);
        }

        public RenderPass createRenderPass(Supplier<String> label, GpuTextureView color,
                Optional<Integer> clearColor, GpuTextureView depth, OptionalDouble clearDepth) {
            if (color.texture().isClosed()) {
                throw new IllegalStateException("Render pass '" + label.get() + "' targets a closed texture");
            }
            RenderPass pass = new RenderPass(label.get(), color);
            passes.add(pass);
            return pass;
        }
    }
}
