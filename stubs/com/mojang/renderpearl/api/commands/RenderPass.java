package com.mojang.renderpearl.api.commands;

import com.mojang.renderpearl.api.buffers.GpuBufferSlice;
import com.mojang.renderpearl.api.pipeline.BindGroupLayout;
import com.mojang.renderpearl.api.pipeline.RenderPipeline;
import com.mojang.renderpearl.api.textures.GpuSampler;
import com.mojang.renderpearl.api.textures.GpuTextureView;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Stand-in for a render pass: records its label, pipeline, target and what was bound; draws nothing,
 * but refuses a draw that leaves an entry of its pipeline's bind groups unbound, as the renderer does.
 */
public final class RenderPass implements AutoCloseable {
    private final String label;
    private final GpuTextureView target;
    private final Map<String, Object> bound = new LinkedHashMap<>();
    private RenderPipeline pipeline;

    public RenderPass(String label, GpuTextureView target) {
        this.label = label;
        this.target = target;
    }

    public void setPipeline(RenderPipeline pipeline) {
        this.pipeline = pipeline;
    }

    public void setUniform(String name, GpuBufferSlice slice) {
        bound.put(name, slice);
    }

    public void setUniform(String name, GpuTextureView texture, GpuSampler sampler) {
        if (texture == null || texture.texture().isClosed()) {
            throw new IllegalStateException("Sampler " + name + " of '" + label + "' has no live texture");
        }
        bound.put(name, texture);
    }

    public void draw(int vertices, int instances, int firstVertex, int firstInstance) {
        for (BindGroupLayout layout : pipeline.bindGroupLayouts()) {
            for (BindGroupLayout.Entry entry : layout.entries()) {
                if (!bound.containsKey(entry.name())) {
                    throw new IllegalStateException("Pass '" + label + "' leaves " + entry.name() + " of "
                            + pipeline.location() + " unbound");
                }
            }
        }
    }

    @Override
    public void close() {}

    @Override
    public String toString() {
        return label + " | " + (pipeline == null ? "-" : pipeline.location()) + " | " + target
                + (bound.isEmpty() ? "" : " | " + bound);
    }
}
