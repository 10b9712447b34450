package net.neoforged.neoforge.client.event;

import net.neoforged.bus.api.Event;

/** Stand-in for NeoForge's connection events of the local player. */
public abstract class ClientPlayerNetworkEvent extends Event {
    /** The player leaves the world. */
    public static class LoggingOut extends ClientPlayerNetworkEvent {}
}
