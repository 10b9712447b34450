package dev.drarivan.cryolux.mixin;

import com.mojang.blaze3d.pipeline.RenderTarget;

import dev.drarivan.cryolux.fx.Pipeline;

import net.minecraft.client.renderer.GameRenderer;
import net.minecraft.client.renderer.state.level.CameraRenderState;

import org.joml.Matrix4f;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/** Calls the per-frame hooks of {@link Pipeline} at the steps of the game renderer's frame. */
@Mixin(GameRenderer.class)
public abstract class GameRendererMixin {

    /** The level renders into the scaled target while one is needed. */
    @Inject(method = "levelTarget", at = @At("RETURN"), cancellable = true)
    private void cryolux$begin(RenderTarget window, CallbackInfoReturnable<RenderTarget> cir) {
        // A null from Pipeline.begin leaves the game's own level target in place.
        RenderTarget target = Pipeline.begin(cir.getReturnValue());
        if (target != null) {
            cir.setReturnValue(target);
        }
    }

    /** Sub-pixel jitter of the level's projection for TAA. */
    @Inject(method = "levelProjection", at = @At("RETURN"), cancellable = true)
    private void cryolux$jitter(RenderTarget target, CallbackInfoReturnable<Matrix4f> cir) {
        // Unlike the other hooks this always replaces the matrix, so Pipeline.jitter must hand
        // back a matrix, never null, even when no jitter applies.
        cir.setReturnValue(Pipeline.jitter(cir.getReturnValue(), target.width, target.height));
    }

    /** Effects on the finished level; TSR hands on its window-sized output. */
    @Inject(method = "afterLevel", at = @At("RETURN"), cancellable = true)
    private void cryolux$afterLevel(RenderTarget target, CameraRenderState camera,
            CallbackInfoReturnable<RenderTarget> cir) {
        // A null keeps the game's target, so effects that draw in place need not return one.
        RenderTarget carried = Pipeline.afterLevel(cir.getReturnValue(), camera);
        if (carried != null) {
            cir.setReturnValue(carried);
        }
    }

    /** The picture is finished into the window, where the GUI then draws. */
    @Inject(method = "guiTarget", at = @At("RETURN"), cancellable = true)
    private void cryolux$end(RenderTarget current, CallbackInfoReturnable<RenderTarget> cir) {
        // A null leaves the game's GUI target as it is.
        RenderTarget window = Pipeline.end(cir.getReturnValue());
        if (window != null) {
            cir.setReturnValue(window);
        }
    }
}
