package net.minecraft.client.gui.screens;

import java.util.List;

import net.minecraft.network.chat.Component;

/** Stand-in for a screen: a title and the lines it shows. */
public class Screen {
    protected final Component title;

    public Screen(Component title) {
        this.title = title;
    }

    public List<String> lines() {
        return List.of(title.getString());
    }
}
