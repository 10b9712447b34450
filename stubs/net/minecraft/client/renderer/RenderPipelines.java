package net.minecraft.client.renderer;

import com.mojang.renderpearl.api.pipeline.BindGroupLayout;
import com.mojang.renderpearl.api.pipeline.RenderPipeline;
import com.mojang.renderpearl.api.pipeline.UniformType;

import java.util.List;

/** Stand-in for Minecraft's RenderPipelines: the snippet every pipeline starts from. */
public final class RenderPipelines {
    public static final RenderPipeline.Snippet GLOBALS_SNIPPET = new RenderPipeline.Snippet(List.of(
            BindGroupLayout.builder().withUniform("Globals", UniformType.UNIFORM_BUFFER).build()));

    private RenderPipelines() {}
}
