package net.minecraft.client.multiplayer;

/** Stand-in for the player's connection: a command sent to the server is printed. */
public class ClientPacketListener {
    public void sendCommand(String command) {
        System.out.println("[Server] /" + command);
    }
}
