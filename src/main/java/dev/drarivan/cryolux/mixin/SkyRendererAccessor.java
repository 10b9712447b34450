/*
 * Mixin accessor interface that exposes a setter for SkyRenderer's private renderTarget field.
 */
package dev.drarivan.cryolux.mixin;

import com.mojang.blaze3d.pipeline.RenderTarget;

import net.minecraft.client.renderer.SkyRenderer;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Mutable;
import org.spongepowered.asm.mixin.gen.Accessor;

/** Lets the sky renderer's private render target be replaced. */
@Mixin(SkyRenderer.class)
public interface SkyRendererAccessor {

    @Mutable
    @Accessor("renderTarget")
    void cryolux$setRenderTarget(RenderTarget target);
}
