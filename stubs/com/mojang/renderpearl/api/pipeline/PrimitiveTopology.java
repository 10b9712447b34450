package com.mojang.renderpearl.api.pipeline;

/** Stand-in for the primitive topologies that the mod names. */
public enum PrimitiveTopology {
    TRIANGLES
}
