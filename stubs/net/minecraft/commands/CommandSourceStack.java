package net.minecraft.commands;

import java.util.function.Supplier;

import net.minecraft.client.gui.components.ChatComponent;
import net.minecraft.network.chat.Component;

/** Stand-in for Minecraft's CommandSourceStack on the client: replies go to the chat. */
public class CommandSourceStack {
    private final ChatComponent chat;

    public CommandSourceStack(ChatComponent chat) {
        this.chat = chat;
    }

    public void sendSuccess(Supplier<Component> message, boolean broadcast) {
        chat.addMessage(message.get());
    }
}
