package com.mojang.renderpearl.api;

/** Stand-in for the renderer's texture formats that the mod names. */
public enum GpuFormat {
    RGBA8_UNORM, RGBA16_FLOAT, D32_FLOAT
}
