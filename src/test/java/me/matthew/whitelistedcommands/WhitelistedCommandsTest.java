/*
 * Runs the plugin inside StandInServer by feeding it command lines and comparing everything
 * printed to System.out with expected text. Each start builds a fresh server that enables the
 * plugin against config.yml in a temporary plugins folder, and run sends more lines to that same
 * server. Changes made by edit take effect only after another start or a reload command.
 */
package me.matthew.whitelistedcommands;

import static org.junit.Assert.*;

import java.io.*;
import java.nio.file.*;

import org.junit.*;
import org.junit.rules.TemporaryFolder;

import standin.StandInServer;

public class WhitelistedCommandsTest {
    @Rule
    public TemporaryFolder plugins = new TemporaryFolder();
    private final ByteArrayOutputStream out = new ByteArrayOutputStream();
    private StandInServer server;

    private String start(boolean vault, String... lines) throws Exception {
        System.setOut(new PrintStream(out, true, "UTF-8"));
        server = new StandInServer(plugins.getRoot(), vault);
        // Output printed while the plugin enables is dropped, because run resets the buffer before
        // sending any lines.
        return run(lines);
    }

    private String run(String... lines) throws Exception {
        out.reset();
        for (String line : lines) {
            server.line(line);
        }
        return out.toString("UTF-8");
    }

    private void edit(String from, String to) throws Exception {
        // The folder name must match the name in plugin.yml, which StandInServer uses as the
        // plugin's data folder.
        Path config = plugins.getRoot().toPath().resolve("WhitelistedCommands/config.yml");
        Files.writeString(config, Files.readString(config).replace(from, to));
    }

    private static String ran(String command) {
        return "bob issued server command: " + command + "\n";
    }

    private static String refused(String command) {
        return "[bob] \u00a7cYou cannot use " + command + ".\n";
    }

    @Test
    public void enable() throws Exception {
        start(false);
        edit("/help", "/foo");
        // The second start keeps the edited file, so /foo passes, and both command labels and the
        // rl short form reach reload.
        assertEquals(ran("/foo") + "Successfully reloaded.\n".repeat(2), start(false, "player bob /foo", "whitelistedcommands rl", "wlcmds rl"));
    }

    @Test
    public void block() throws Exception {
        // The refusal names only the command word, not its argument.
        assertEquals(refused("/foo"), start(false, "player bob /foo x"));
    }

    @Test
    public void allow() throws Exception {
        assertEquals(ran("/spawn x"), start(false, "player bob /spawn x"));
    }

    @Test
    public void groupListsWithVaultOnly() throws Exception {
        assertEquals(ran("/tp"), start(true, "group bob Admin", "player bob /tp"));
        // Without Vault the group is ignored, while with Vault the name Admin matches the config's
        // admin group regardless of case.
        assertEquals(refused("/tp"), start(false, "group bob admin", "player bob /tp"));
    }

    @Test
    public void grantBypass() throws Exception {
        assertEquals("More than max time.\nInvalid time format.\nBOB got 1s bypass.\n" + ran("/foo"),
                start(false, "wlcmds bypass bob 2w", "wlcmds bypass bob abc", "wlcmds bypass bob 1s", "player bob /foo"));
        // Waits past the 1 s bypass so that it has expired.
        Thread.sleep(1100);
        assertEquals(refused("/foo"), run("player bob /foo"));
    }

    @Test
    public void removeBypass() throws Exception {
        assertEquals("BOB got 1h bypass.\nBypass removed from BOB.\n" + refused("/foo"), start(false, "wlcmds bypass bob 1h", "wlcmds bypass bob remove", "player bob /foo"));
    }

    @Test
    public void bypassEndsOnQuitOrKick() throws Exception {
        String[] lines = {"wlcmds bypass bob 1h", "quit bob", "player bob /foo", "wlcmds bypass bob 1h", "kick bob", "player bob /foo"};
        assertEquals(("BOB got 1h bypass.\n" + refused("/foo")).repeat(2), start(false, lines));
        edit("disconnect: true", "disconnect: false");
        assertEquals(("BOB got 1h bypass.\n" + ran("/foo")).repeat(2), start(false, lines));
    }

    @Test
    public void reload() throws Exception {
        start(true, "group bob admin");
        edit("/help", "/foo");
        edit("admin:", "mod:");
        edit("&cYou cannot", "&aNo");
        // After reload, /foo is listed, the renamed group no longer allows /tp, and the message
        // uses the new &a colour.
        assertEquals("Successfully reloaded.\n" + ran("/foo") + "[bob] \u00a7aNo use /tp.\n", run("wlcmds reload", "player bob /foo", "player bob /tp"));
    }

    @Test
    public void refusal() throws Exception {
        start(false);
        edit("/help", "/wlcmds");
        edit("console: true", "console: false");
        // The console line has no [bob] prefix because console messages go straight to println.
        assertEquals(refused("/wlcmds") + "\u00a7cYou cannot use /wlcmds.\n", start(false, "player bob /wlcmds reload", "wlcmds"));
    }

    @Test
    public void usage() throws Exception {
        assertEquals("Usage: /whitelistedcmds <reload/bypass> (player) (remove/time)\n", start(false, "whitelistedcmds bypass bob"));
    }

    // With the duration rules: pairs add up, M is months, y years, 5x adds nothing.
    @Test
    public void callsForOtherPlugins() throws Exception {
        start(true, "wlcmds bypass bob 1h");
        var plugin = WhitelistedCommands.getInstance();
        assertTrue(plugin.getAllowedCmds().get("ADMIN").contains("/tp") && plugin.getBypass().get("BOB") > System.currentTimeMillis());
        assertTrue(plugin.isVaultSetup() && plugin.isInt("12") && !plugin.isInt("1.5"));
        // 1M counts as 30 days (2,592,000 s) and 1y as 365 days (31,536,000 s); adding 1w 604,800,
        // 2d 172,800, 3h 10,800, 4m 240 and 5s 5 gives 34,916,645 s, returned in milliseconds.
        assertEquals(34916645000L, plugin.getTimeFromString("1M1y1w2d3h4m5s5x"));
    }
}
