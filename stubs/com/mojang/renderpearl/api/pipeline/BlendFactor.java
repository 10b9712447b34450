package com.mojang.renderpearl.api.pipeline;

/** Stand-in for the blend factors that the mod names. */
public enum BlendFactor {
    ZERO, ONE, SRC_COLOR, SRC_ALPHA, ONE_MINUS_SRC_ALPHA
}
