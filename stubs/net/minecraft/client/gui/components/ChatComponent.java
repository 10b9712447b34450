package net.minecraft.client.gui.components;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.network.chat.Component;

/** Stand-in for the chat: each message is also printed as a chat line. */
public class ChatComponent {
    private final List<String> messages = new ArrayList<>();

    public void addMessage(Component message) {
        messages.add(message.getString());
        System.out.println("[Chat] " + message.getString());
    }

    public void clearMessages(boolean clearSentHistory) {
        messages.clear();
        System.out.println("[Client] chat cleared");
    }
}
