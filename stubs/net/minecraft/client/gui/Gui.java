package net.minecraft.client.gui;

import net.minecraft.client.gui.components.ChatComponent;
import net.minecraft.client.gui.screens.Screen;

import org.jspecify.annotations.Nullable;

/** Stand-in for the GUI: the open screen and the HUD with its chat. */
public class Gui {
    public final Hud hud = new Hud();
    private @Nullable Screen screen;

    public void setScreen(@Nullable Screen screen) {
        this.screen = screen;
    }

    public static class Hud {
        private final ChatComponent chat = new ChatComponent();
        private boolean hidden;

        public boolean isHidden() {
            return hidden;
        }

        public void toggle() {
            hidden = !hidden;
            System.out.println("[Client] HUD " + (hidden ? "hidden" : "shown"));
        }

        public ChatComponent getChat() {
            return chat;
        }
    }
}
