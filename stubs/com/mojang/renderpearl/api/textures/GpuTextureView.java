package com.mojang.renderpearl.api.textures;

/** Stand-in for a view of a GPU texture, as bound to a sampler or a render pass. */
public record GpuTextureView(GpuTexture texture) {
    @Override
    public String toString() {
        return texture.toString();
    }
}
