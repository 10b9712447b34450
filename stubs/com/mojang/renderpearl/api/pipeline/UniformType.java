package com.mojang.renderpearl.api.pipeline;

/** Stand-in for the kinds of bind group entries. */
public enum UniformType {
    UNIFORM_BUFFER, COMBINED_IMAGE_SAMPLER
}
