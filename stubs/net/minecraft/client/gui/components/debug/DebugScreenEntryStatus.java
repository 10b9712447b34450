package net.minecraft.client.gui.components.debug;

/** Stand-in for how a debug entry shows in a profile. */
public enum DebugScreenEntryStatus {
    IN_OVERLAY, NEVER
}
