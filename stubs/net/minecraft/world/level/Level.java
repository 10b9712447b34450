package net.minecraft.world.level;

/** Stand-in for Minecraft's Level: only how far the sky is darkened (0 = full day, up to 11). */
public abstract class Level {
    protected int skyDarken;

    public int getSkyDarken() {
        return skyDarken;
    }
}
