package net.minecraft.client.renderer;

import com.mojang.blaze3d.pipeline.RenderTarget;
import com.mojang.blaze3d.systems.RenderSystem;

import java.util.Optional;
import java.util.OptionalDouble;

import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.state.level.CameraRenderState;

import org.joml.Matrix4f;

/**
 * Stand-in for the game renderer: one frame is the level into a target, then the GUI. Each step
 * where a mod may take over is its own small method, so a mixin can change what it returns.
 */
public class GameRenderer {
    private final Minecraft minecraft;
    private final RenderTarget mainRenderTarget;

    public GameRenderer(Minecraft minecraft, RenderTarget mainRenderTarget) {
        this.minecraft = minecraft;
        this.mainRenderTarget = mainRenderTarget;
    }

    public RenderTarget mainRenderTarget() {
        return mainRenderTarget;
    }

    public void render() {
        RenderSystem.getDevice().beginFrame();
        LocalPlayer player = minecraft.player;
        CameraRenderState camera = new CameraRenderState(player.getEyePosition(), player.getYRot(), player.getXRot());
        RenderTarget target = levelTarget(mainRenderTarget);
        minecraft.levelRenderer.renderLevel(target, levelProjection(target));
        target = afterLevel(target, camera);
        target = guiTarget(target);
        RenderSystem.getDevice().createCommandEncoder().createRenderPass(() -> "gui",
                target.getColorTextureView(), Optional.empty(), null, OptionalDouble.empty()).close();
    }

    /** The target the level is drawn into. */
    private RenderTarget levelTarget(RenderTarget window) {
        return window;
    }

    /** Perspective of 70 degrees out to the render distance. */
    private Matrix4f levelProjection(RenderTarget target) {
        return new Matrix4f().perspective((float) Math.toRadians(70.0), (float) target.width / target.height,
                0.05f, minecraft.options.getEffectiveRenderDistance() * 16.0f * 4.0f);
    }

    /** The target that carries the level on once it is drawn. */
    private RenderTarget afterLevel(RenderTarget target, CameraRenderState camera) {
        return target;
    }

    /** The target the GUI is drawn into. */
    private RenderTarget guiTarget(RenderTarget target) {
        return target;
    }
}
