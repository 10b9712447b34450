package net.neoforged.neoforge.client.event;

import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.renderpearl.api.pipeline.RenderPipeline;

import net.neoforged.bus.api.Event;

/** Stand-in for NeoForge's startup event in which mods register their render pipelines. */
public class RegisterRenderPipelinesEvent extends Event {
    public void registerPipeline(RenderPipeline pipeline) {
        RenderSystem.registerPipeline(pipeline);
    }
}
