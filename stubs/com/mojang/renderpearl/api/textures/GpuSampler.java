package com.mojang.renderpearl.api.textures;

/** Stand-in for a GPU sampler; the stand-in samplers all clamp to the edge. */
public record GpuSampler(FilterMode filter) {}
