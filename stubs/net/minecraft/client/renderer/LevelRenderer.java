package net.minecraft.client.renderer;

import com.mojang.blaze3d.pipeline.RenderTarget;
import com.mojang.blaze3d.systems.RenderSystem;

import java.util.Optional;
import java.util.OptionalDouble;

import org.joml.Matrix4f;

/** Stand-in for the level renderer: the sky through its SkyRenderer, then the level. */
public class LevelRenderer {
    private final SkyRenderer skyRenderer;

    public LevelRenderer(SkyRenderer skyRenderer) {
        this.skyRenderer = skyRenderer;
    }

    public SkyRenderer skyRenderer() {
        return skyRenderer;
    }

    public void renderLevel(RenderTarget target, Matrix4f projection) {
        RenderSystem.setProjectionMatrix(projection);
        skyRenderer.renderSky();
        RenderSystem.getDevice().createCommandEncoder().createRenderPass(() -> "level",
                target.getColorTextureView(), Optional.empty(), target.getDepthTextureView(),
                OptionalDouble.of(1.0)).close();
    }
}
