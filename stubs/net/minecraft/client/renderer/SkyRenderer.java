package net.minecraft.client.renderer;

import com.mojang.blaze3d.pipeline.RenderTarget;
import com.mojang.blaze3d.systems.RenderSystem;

import java.util.Optional;
import java.util.OptionalDouble;

/** Stand-in for the sky renderer: draws into the target it keeps in its own private field. */
public class SkyRenderer {
    private final RenderTarget renderTarget;

    public SkyRenderer(RenderTarget renderTarget) {
        this.renderTarget = renderTarget;
    }

    public void renderSky() {
        RenderSystem.getDevice().createCommandEncoder().createRenderPass(() -> "sky",
                renderTarget.getColorTextureView(), Optional.of(0xFF78A7FF), null, OptionalDouble.empty()).close();
    }
}
