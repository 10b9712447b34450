package net.minecraft.client.renderer;

import com.mojang.renderpearl.api.pipeline.BindGroupLayout;
import com.mojang.renderpearl.api.pipeline.UniformType;

/** Stand-in for Minecraft's shared bind group layouts that the mod names. */
public final class BindGroupLayouts {
    public static final BindGroupLayout PROJECTION = BindGroupLayout.builder()
            .withUniform("Projection", UniformType.UNIFORM_BUFFER).build();
    public static final BindGroupLayout IN_SAMPLER = BindGroupLayout.builder()
            .withUniform("InSampler", UniformType.COMBINED_IMAGE_SAMPLER).build();

    private BindGroupLayouts() {}
}
