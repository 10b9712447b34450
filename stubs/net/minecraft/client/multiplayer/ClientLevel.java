package net.minecraft.client.multiplayer;

import net.minecraft.world.level.Level;

/** Stand-in for the client's world: always full daylight. */
public class ClientLevel extends Level {}
