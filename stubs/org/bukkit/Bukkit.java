// Stand-in for the Bukkit API.
package org.bukkit;

import org.bukkit.command.CommandMap;

public final class Bukkit {
    private static Server server;

    public static void setServer(Server server) {
        // Overwrites any earlier server; Bukkit throws on a second set.
        Bukkit.server = server;
    }

    public static CommandMap getCommandMap() {
        return server.getCommandMap();
    }
}
