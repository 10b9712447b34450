package com.mojang.blaze3d.systems;

import com.mojang.blaze3d.buffers.Std140Builder;
import com.mojang.renderpearl.api.GpuDevice;
import com.mojang.renderpearl.api.commands.RenderPass;
import com.mojang.renderpearl.api.buffers.GpuBuffer;
import com.mojang.renderpearl.api.pipeline.RenderPipeline;
import com.mojang.renderpearl.api.textures.FilterMode;
import com.mojang.renderpearl.api.textures.GpuSampler;

import java.util.EnumMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import net.minecraft.resources.Identifier;

import org.joml.Matrix4f;
import org.lwjgl.system.MemoryStack;

/**
 * Stand-in for RenderSystem: the one device, its sampler cache, and the pipelines registered at
 * startup. Using a pipeline fails, as on the real renderer, when it was not registered or its
 * fragment shader file is missing.
 */
public final class RenderSystem {
    private static final GpuDevice DEVICE = new GpuDevice();
    private static final SamplerCache SAMPLERS = new SamplerCache();
    private static final Set<RenderPipeline> REGISTERED = new HashSet<>();
    private static final Set<RenderPipeline> COMPILED = new HashSet<>();
    private static final GpuBuffer GLOBALS = DEVICE.createBuffer(() -> "Globals", 136, 16);
    private static final GpuBuffer PROJECTION = DEVICE.createBuffer(() -> "Projection", 136, 64);

    private RenderSystem() {}

    public static GpuDevice getDevice() {
        return DEVICE;
    }

    public static SamplerCache getSamplerCache() {
        return SAMPLERS;
    }

    public static void registerPipeline(RenderPipeline pipeline) {
        REGISTERED.add(pipeline);
    }

    /** Compiled on first use, as the real renderer does; only the first use looks for the shader. */
    public static RenderPipeline getCompiledPipeline(RenderPipeline pipeline) {
        if (COMPILED.contains(pipeline)) {
            return pipeline;
        }
        if (!REGISTERED.contains(pipeline)) {
            throw new IllegalStateException("Pipeline " + pipeline.location() + " was not registered at startup");
        }
        Identifier fsh = pipeline.fragmentShader();
        String path = "assets/" + fsh.namespace() + "/shaders/" + fsh.path() + ".fsh";
        if (RenderSystem.class.getClassLoader().getResource(path) == null) {
            throw new IllegalStateException("Pipeline " + pipeline.location() + " failed to compile: " + path
                    + " not found");
        }
        COMPILED.add(pipeline);
        return pipeline;
    }

    /** Writes the projection that the default uniforms hand to the next passes. */
    public static void setProjectionMatrix(Matrix4f projection) {
        try (MemoryStack stack = MemoryStack.stackPush()) {
            DEVICE.createCommandEncoder().writeToBuffer(PROJECTION.slice(0, 64),
                    Std140Builder.onStack(stack, 64).putMat4f(projection).get());
        }
    }

    /** Binds the uniform blocks every pipeline may read: globals and the projection. */
    public static void bindDefaultUniforms(RenderPass pass) {
        pass.setUniform("Globals", GLOBALS.slice(0, 16));
        pass.setUniform("Projection", PROJECTION.slice(0, 64));
    }

    public static final class SamplerCache {
        private final Map<FilterMode, GpuSampler> clampToEdge = new EnumMap<>(FilterMode.class);

        public GpuSampler getClampToEdge(FilterMode filter) {
            return clampToEdge.computeIfAbsent(filter, GpuSampler::new);
        }
    }
}
