// Stand-in for the Bukkit API.
package org.bukkit.command;

import java.util.List;

public abstract class Command {
    final String name;
    List<String> aliases = List.of();

    protected Command(String name) {
        this.name = name;
    }

    public void setAliases(List<String> aliases) {
        this.aliases = aliases;
    }

    public boolean testPermission(CommandSender target) {
        // Always passes; Bukkit checks the permission and messages the sender.
        return true;
    }

    public abstract boolean execute(CommandSender sender, String commandLabel, String[] args);
}
