package net.neoforged.neoforge.client.event;

import net.neoforged.bus.api.Event;

/** Stand-in for NeoForge's frame events. */
public abstract class RenderFrameEvent extends Event {
    /** A frame has been rendered. */
    public static class Post extends RenderFrameEvent {}
}
