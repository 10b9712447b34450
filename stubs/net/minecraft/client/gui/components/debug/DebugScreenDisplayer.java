package net.minecraft.client.gui.components.debug;

import net.minecraft.resources.Identifier;

/** Stand-in for what a debug entry writes its lines into. */
public interface DebugScreenDisplayer {
    void addToGroup(Identifier group, String line);
}
