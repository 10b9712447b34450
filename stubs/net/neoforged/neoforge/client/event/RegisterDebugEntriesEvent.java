package net.neoforged.neoforge.client.event;

import net.minecraft.client.gui.components.debug.DebugScreenEntry;
import net.minecraft.client.gui.components.debug.DebugScreenEntryList;
import net.minecraft.client.gui.components.debug.DebugScreenEntryStatus;
import net.minecraft.client.gui.components.debug.DebugScreenProfile;
import net.minecraft.resources.Identifier;
import net.neoforged.bus.api.Event;

/** Stand-in for NeoForge's event that adds entries to the debug overlay. */
public class RegisterDebugEntriesEvent extends Event {
    private final DebugScreenEntryList entries;

    public RegisterDebugEntriesEvent(DebugScreenEntryList entries) {
        this.entries = entries;
    }

    public void register(Identifier id, DebugScreenEntry entry) {
        entries.register(id, entry);
    }

    public void includeInProfile(Identifier id, DebugScreenProfile profile, DebugScreenEntryStatus status) {
        entries.include(id, profile, status);
    }
}
