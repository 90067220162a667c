// Stand-in for the Bukkit API's Player: a command sender the server can kick.
package org.bukkit.entity;

import org.bukkit.Server;
import org.bukkit.command.CommandSender;

public class Player extends CommandSender {
    private final Server server;

    public Player(Server server, String name, boolean op) {
        super(name, op);
        this.server = server;
    }

    public void kickPlayer(String message) {
        server.kick(this, message);
    }
}
