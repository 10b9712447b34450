package com.mojang.renderpearl.api.pipeline;

/** Stand-in for a blend function: source and destination factors of colour and alpha. */
public record BlendFunction(BlendFactor sourceColor, BlendFactor destColor, BlendFactor sourceAlpha,
        BlendFactor destAlpha) {}
