package net.minecraft.client.renderer;

/** Stand-in for what extracts the world's chunk data for rendering. */
public class LevelExtractor {
    /** Extracts every chunk again. */
    public void allChanged() {
        System.out.println("[Client] chunks reloaded");
    }
}
