package net.minecraft.world.level.chunk;

/** Stand-in for Minecraft's LevelChunk; the stand-in world hands no chunk to the debug entries. */
public class LevelChunk {}
