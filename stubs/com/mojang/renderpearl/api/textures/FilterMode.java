package com.mojang.renderpearl.api.textures;

/** Stand-in for the sampler filter modes. */
public enum FilterMode {
    NEAREST, LINEAR
}
