// Stand-in for a Bukkit server, with Vault when given "vault": the start.
package standin;

import java.io.File;
import java.lang.reflect.Method;
import java.util.*;

import net.milkbowl.vault.permission.Permission;

import org.bukkit.Bukkit;
import org.bukkit.Server;
import org.bukkit.command.*;
import org.bukkit.entity.Player;
import org.bukkit.event.*;
import org.bukkit.event.player.*;
import org.bukkit.plugin.*;
import org.bukkit.plugin.java.JavaPlugin;
import org.yaml.snakeyaml.Yaml;

public class StandInServer implements Server, PluginManager, ServicesManager {
    private final Vault vault;
    private final List<Listener> listeners = new ArrayList<>();
    private final CommandMap commandMap = new CommandMap();
    private final Map<String, String> groups = new HashMap<>();

    public StandInServer(File pluginsFolder, boolean vault) throws Exception {
        this.vault = vault ? new Vault() : null;
        Bukkit.setServer(this);
        Map<String, String> description = new Yaml().load(getClass().getResourceAsStream("/plugin.yml"));
        var plugin = (JavaPlugin) Class.forName(description.get("main")).getConstructor().newInstance();
        plugin.init(this, new File(pluginsFolder, description.get("name")));
        plugin.onEnable();
    }

    private class Vault extends Permission implements Plugin {
        @Override
        public String getPrimaryGroup(Player player) {
            return groups.getOrDefault(player.getName(), "default");
        }
    }

    public void line(String line) throws ReflectiveOperationException {
        String[] words = line.split(" ", 3);
        if (words[0].equals("player")) {
            var event = new PlayerCommandPreprocessEvent(player(words[1]), words[2]);
            if (words[2].startsWith("/") && !callEvent(event).isCancelled() && !commandMap.dispatch(event.getPlayer(), words[2].substring(1))) {
                System.out.println(words[1] + " issued server command: " + words[2]);
            }
        } else if (words[0].equals("quit")) {
            callEvent(new PlayerQuitEvent(player(words[1])));
        } else if (words[0].equals("kick")) {
            callEvent(new PlayerKickEvent(player(words[1])));
        } else if (words[0].equals("group")) {
            groups.put(words[1], words[2]);
        } else {
            commandMap.dispatch((ConsoleCommandSender) System.out::println, line);
        }
    }

    private <T extends PlayerEvent> T callEvent(T event) throws ReflectiveOperationException {
        for (Listener listener : listeners) {
            for (Method method : listener.getClass().getMethods()) {
                // Calls handlers in getMethods order, ignoring priority, and sees only public
                // methods; Bukkit runs handlers by priority, LOWEST first, and also finds
                // non-public ones.
                if (method.isAnnotationPresent(EventHandler.class) && method.getParameterTypes()[0].isInstance(event)) {
                    method.setAccessible(true);
                    method.invoke(listener, event);
                }
            }
        }
        return event;
    }

    private Player player(String name) {
        return new Player() {
            @Override
            public String getName() {
                return name;
            }

            @Override
            public void sendMessage(String message) {
                System.out.println("[" + name + "] " + message);
            }
        };
    }

    @Override
    public Plugin getPlugin(String name) {
        // Only Vault is known, and only when it was given; Bukkit also finds the enabled plugin
        // itself by name.
        return name.equals("Vault") ? vault : null;
    }

    @Override
    public void registerEvents(Listener listener, Plugin plugin) {
        listeners.add(listener);
    }

    @Override
    public <T> RegisteredServiceProvider<T> getRegistration(Class<T> service) {
        // Hands back the Vault object for any service class, so other services throw
        // ClassCastException; Bukkit gives null when none is registered.
        return vault != null ? new RegisteredServiceProvider<>(service.cast(vault)) : null;
    }

    @Override
    public PluginManager getPluginManager() {
        return this;
    }

    @Override
    public ServicesManager getServicesManager() {
        return this;
    }

    @Override
    public CommandMap getCommandMap() {
        return commandMap;
    }

    public static void main(String[] args) throws Exception {
        var server = new StandInServer(new File("plugins"), Arrays.asList(args).contains("vault"));
        var in = new Scanner(System.in);
        while (in.hasNextLine()) {
            server.line(in.nextLine());
        }
    }
}
