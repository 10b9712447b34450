package net.minecraft.client.gui.components.debug;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.resources.Identifier;

/**
 * Stand-in for the debug overlay's entries: which entry shows in which profile, and the lines of
 * the active profile, after the client's own first lines.
 */
public class DebugScreenEntryList {
    private final Map<Identifier, DebugScreenEntry> entries = new LinkedHashMap<>();
    private final Map<DebugScreenProfile, Map<Identifier, DebugScreenEntryStatus>> profiles =
            new EnumMap<>(DebugScreenProfile.class);
    private DebugScreenProfile profile = DebugScreenProfile.DEFAULT;

    public void register(Identifier id, DebugScreenEntry entry) {
        entries.put(id, entry);
    }

    public void include(Identifier id, DebugScreenProfile profile, DebugScreenEntryStatus status) {
        profiles.computeIfAbsent(profile, p -> new LinkedHashMap<>()).put(id, status);
    }

    public void setOverlayVisible(boolean visible) {
        System.out.println("[Client] debug overlay " + (visible ? "shown" : "hidden"));
    }

    public void setProfile(DebugScreenProfile profile) {
        this.profile = profile;
    }

    public List<String> lines(Minecraft mc) {
        List<String> lines = new ArrayList<>();
        lines.add(mc.fps() + " fps T: " + mc.options.framerateLimit().get()
                + (mc.options.enableVsync().get() ? " vsync" : ""));
        if (mc.player != null) {
            lines.add(String.format("Facing: yaw %.1f pitch %.1f", mc.player.getYRot(), mc.player.getXRot()));
        }
        profiles.getOrDefault(profile, Map.of()).forEach((id, status) -> {
            DebugScreenEntry entry = entries.get(id);
            if (status == DebugScreenEntryStatus.IN_OVERLAY && entry != null && entry.isAllowed(false)) {
                entry.display((group, line) -> lines.add(line), mc.level, null, null);
            }
        });
        return lines;
    }
}
