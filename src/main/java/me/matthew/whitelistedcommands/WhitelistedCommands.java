/*
 * Filters the commands players type against whitelists read from config.yml, and lets the console
 * grant a player a timed bypass. onEnable builds the state, loads the lists through reload, then
 * registers a listener and a command that read and change the same two maps. A typed command is
 * allowed if the player has an unexpired bypass, or if it appears in their Vault primary group's
 * list (only when Vault is installed), or in the global list. Otherwise it is cancelled and the
 * player is told.
 */
package me.matthew.whitelistedcommands;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.milkbowl.vault.permission.Permission;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.command.ConsoleCommandSender;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerCommandPreprocessEvent;
import org.bukkit.event.player.PlayerKickEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.plugin.java.JavaPlugin;

public class WhitelistedCommands extends JavaPlugin {

    /**
     * Set in onEnable, so getInstance returns null before the plugin is enabled.
     */
    private static WhitelistedCommands instance;
    /**
     * Keys are upper-cased group names, plus "*" for the global list, so lookups must upper-case
     * too.
     */
    private Map<String, List<String>> allowedCmds;
    /**
     * Maps an upper-cased player name to the epoch millisecond at which the bypass ends.
     */
    private Map<String, Long> bypass;
    private boolean vaultSetup = false;

    @Override
    public void onEnable() {
        instance = this;
        allowedCmds = new HashMap<String, List<String>>();
        bypass = new HashMap<String, Long>();
        // The false flag keeps an existing config.yml from being overwritten by the bundled copy.
        saveResource("config.yml", false);
        if (getServer().getPluginManager().getPlugin("Vault") != null) {
            vaultSetup = true;
        }
        // Must run after the maps are created, because reload clears and fills allowedCmds.
        reload();

        getServer().getPluginManager().registerEvents(new Listener() {

            // LOWEST runs this listener before the others, so they can see the cancellation.
            @EventHandler(priority = EventPriority.LOWEST)
            public void onPlayerCommandPreprocess(PlayerCommandPreprocessEvent event) {
                Player player = event.getPlayer();
                String playerName = player.getName().toUpperCase();

                // An expired entry stays in the map but no longer passes this check.
                if (bypass.containsKey(playerName) && System.currentTimeMillis() < bypass.get(playerName)) {
                    return;
                }

                // The message keeps its leading slash, so args[0] is like "/spawn" and list
                // entries must include the slash; matching is exact and case-sensitive.
                String[] args = event.getMessage().split(" ");

                if (vaultSetup) {
                    Permission perms = getServer().getServicesManager().getRegistration(Permission.class).getProvider();
                    // Upper-cased to match the keys that reload writes.
                    String groupName = perms.getPrimaryGroup(player).toUpperCase();
                    if (allowedCmds.containsKey(groupName) && allowedCmds.get(groupName).contains(args[0])) {
                        return;
                    }
                }

                // The global list is the final check, reached whenever neither the bypass nor the
                // group list allowed the command.
                if (!allowedCmds.get("*").contains(args[0])) {
                    event.setCancelled(true);
                    player.sendMessage(translate(getConfig().getString("cannot-do-this").replace("%command%", args[0])));
                }
            }

            @EventHandler
            public void onPlayerQuit(PlayerQuitEvent event) {
                // Bypasses survive quitting unless this config flag is true.
                if (!getConfig().getBoolean("remove-bypass-on-disconnect")) return;

                String playerName = event.getPlayer().getName().toUpperCase();
                if (bypass.containsKey(playerName)) {
                    bypass.remove(playerName);
                }
            }

            @EventHandler
            public void onPlayerKick(PlayerKickEvent event) {
                if (!getConfig().getBoolean("remove-bypass-on-disconnect")) return;

                String playerName = event.getPlayer().getName().toUpperCase();
                if (bypass.containsKey(playerName)) {
                    bypass.remove(playerName);
                }
            }
        }, this);
        // Registered straight on the command map under the "whitelistedcommands" prefix.
        Bukkit.getCommandMap().register("whitelistedcommands", new WhitelistCommandsCmd());
    }

    public void reload() {
        // Clearing first drops groups that were removed from the file since the last load.
        allowedCmds.clear();
        reloadConfig();
        allowedCmds.put("*", getConfig().getStringList("global"));
        // Each key under "group" becomes an upper-cased group name holding its string list.
        getConfig().getConfigurationSection("group").getKeys(false).forEach(group -> {
            allowedCmds.put(group.toUpperCase(), getConfig().getStringList("group." + group));
        });
    }

    public String translate(String string) {
        // Turns '&' colour codes, such as "&c", into chat colours.
        return ChatColor.translateAlternateColorCodes('&', string);
    }

    public boolean isInt(String string) {
        try {
            Integer.parseInt(string);
            return true;
        } catch (NumberFormatException e) {
            return false;
        }
    }

    public class WhitelistCommandsCmd extends Command {
        protected WhitelistCommandsCmd() {
            super("whitelistedcommands");
            setAliases(Arrays.asList("whitelistedcmds", "wlcmds"));
        }

        @Override
        public boolean execute(CommandSender sender, String label, String[] args) {
            // Fails before the console check when the sender lacks the command's permission.
            if (!testPermission(sender)) {
                return false;
            }
            // Only the console may use this command, and only while add-bypass-from-console is
            // true; everyone else gets the same denial text as a blocked command.
            if (!(sender instanceof ConsoleCommandSender) || !getConfig().getBoolean("add-bypass-from-console")) {
                sender.sendMessage(translate(getConfig().getString("cannot-do-this").replace("%command%", "/" + label)));
                return false;
            }
            if (args.length == 3 && args[0].equalsIgnoreCase("bypass")) {
                String playerName = args[1].toUpperCase();
                if (args[2].equalsIgnoreCase("remove")) {
                    if (bypass.containsKey(playerName)) {
                        bypass.remove(playerName);
                    }
                    // Reports success whether or not a bypass existed.
                    sender.sendMessage(translate("Bypass removed from " + playerName + "."));
                } else {
                    if (getTimeFromString(args[2]) != -1) {
                        long time = getTimeFromString(args[2]);
                        // Both values are milliseconds, so "1h" (3,600,000) is refused when
                        // max-bypass-time is 1,800,000.
                        if (time > getConfig().getLong("max-bypass-time")) {
                            sender.sendMessage(translate("More than max time."));
                            return false;
                        }
                        // Replaces any existing bypass rather than adding to it.
                        bypass.put(playerName, System.currentTimeMillis() + time);
                        sender.sendMessage(translate(playerName + " got " + args[2] + " bypass."));
                    } else {
                        sender.sendMessage(translate("Invalid time format."));
                    }
                }
            } else if (args.length == 1 && (args[0].equalsIgnoreCase("reload") || args[0].equalsIgnoreCase("rl"))) {
                reload();
                sender.sendMessage(translate("Successfully reloaded."));
            } else {
                sender.sendMessage(translate("Usage: /" + label + " <reload/bypass> (player) (remove/time)"));
            }
            return true;
        }
    }

    // Parses durations such as "1h30m" into milliseconds; -1 when nothing matches.
    public long getTimeFromString(String string) {
        long time = -1;
        // Each match is a run of digits followed by a run of non-digits, so "1h30m" yields "1h"
        // and "30m", while trailing digits without a unit, as in "1h30", are ignored.
        Pattern pattern = Pattern.compile("\\d+\\D+");
        Matcher matcher = pattern.matcher(string);
        while (matcher.find()) {
            // Any match at all moves the result off -1, so "5x" returns 0, not -1.
            if (time == -1) {
                time = 0;
            }
            // Splits at the boundary between digits and non-digits, so "30m" gives ["30", "m"].
            String[] parts = matcher.group().split("(?<=\\D)(?=\\d)|(?<=\\d)(?=\\D)");
            long numb = Long.parseLong(parts[0]);
            // Units are case-sensitive: "m" is minutes and "M" is a 30-day month; any other unit
            // adds nothing.
            switch (parts[1]) {
                case "s":
                    time += numb;
                    break;
                case "m":
                    time += numb * 60;
                    break;
                case "h":
                    time += numb * 60 * 60;
                    break;
                case "d":
                    time += numb * 60 * 60 * 24;
                    break;
                case "w":
                    time += numb * 60 * 60 * 24 * 7;
                    break;
                case "M":
                    time += numb * 60 * 60 * 24 * 30;
                    break;
                case "y":
                    time += numb * 60 * 60 * 24 * 365;
                    break;
            }
        }
        // Converts seconds to milliseconds: "1h30m" is 5,400 seconds, returned as 5,400,000.
        return time == -1 ? -1 : time * 1000;
    }

    public static WhitelistedCommands getInstance() {
        return instance;
    }

    /**
     * Returns the live map, so callers' changes affect filtering until the next reload.
     */
    public Map<String, List<String>> getAllowedCmds() {
        return allowedCmds;
    }

    public Map<String, Long> getBypass() {
        return bypass;
    }

    public boolean isVaultSetup() {
        return vaultSetup;
    }
}
