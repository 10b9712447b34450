package net.minecraft.client.gui.components.debug;

/** Stand-in for the profiles of the debug overlay. */
public enum DebugScreenProfile {
    DEFAULT, PERFORMANCE
}
