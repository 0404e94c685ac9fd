/*
 * Copies the built UniversePing jar, named by the pluginJar system property, into a temporary
 * plugins folder and starts it in a StandInProxy, optionally writing config.yml and messages.yml
 * first. Tests read back the YAML the plugin wrote, add players with fixed pings and permissions,
 * dispatch uping commands and compare what each sender recorded. Ping checks run on the
 * scheduler's thread, so tests that depend on them poll with await. Every test must call start
 * before the AfterEach stop runs.
 */
package dev.fendetor.universeping;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;

import net.md_5.bungee.api.ChatColor;
import net.md_5.bungee.config.Configuration;
import net.md_5.bungee.config.ConfigurationProvider;
import net.md_5.bungee.config.YamlConfiguration;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import standin.StandInProxy;
import standin.StandInSender;

/** Loads the built jar into the stand-in proxy, as the proxy does, and drives it from there. */
class UniversePingTest {
    /**
     * Only the interval is set, to 1 instead of the default 15, so check rounds come often enough
     * to finish within await's 10 seconds; the plugin adds the missing settings.
     */
    private static final String FAST_CHECK = "settings:\n  CheckPingInterval: 1\n";
    private static final String HEADER = c("&7--------- &aPing &7---------");

    @TempDir
    Path plugins;
    private StandInProxy proxy;

    /**
     * Also clears the API's proxy instance so the next start can build a new StandInProxy; it
     * needs proxy set, so every test calls start.
     */
    @AfterEach
    void stop() {
        proxy.stop();
    }

    @Test
    void enableWritesMissingDefaultsAndKeepsExistingValues() throws Exception {
        start(null, null);
        Configuration config = load("config.yml");
        assertEquals(Arrays.asList(300, 450, 500), config.getIntList("settings.PingAlert.values"));
        assertTrue(config.getBoolean("settings.PingAlert.KickPing.enabled"));
        assertEquals(800, config.getInt("settings.PingAlert.KickPing.maxping"));
        assertEquals("dd/MM/yy", config.getString("settings.dateFormat"));
        assertEquals(15, config.getInt("settings.CheckPingInterval"));
        // Six warning lines and eight kick lines, the counts the check tests rely on.
        assertEquals(6, load("messages.yml").getStringList("messages.PingAlert.message").size());
        assertEquals(8, load("messages.yml").getStringList("messages.PingAlert.Kick-Message").size());

        // The plugin is disabled before files change; messages.yml is deleted and config.yml keeps
        // only maxping, which must survive as 900 while the interval and messages come back.
        proxy.stop();
        Files.delete(plugins.resolve("UniversePing/messages.yml"));
        start("settings:\n  PingAlert:\n    KickPing:\n      maxping: 900\n", null);
        assertEquals(900, load("config.yml").getInt("settings.PingAlert.KickPing.maxping"));
        assertEquals(15, load("config.yml").getInt("settings.CheckPingInterval"));
        assertEquals(6, load("messages.yml").getStringList("messages.PingAlert.message").size());

        proxy.stop();
        Files.delete(plugins.resolve("UniversePing/config.yml"));
        // The config returns with defaults, and the one-line list stays as written rather than
        // being merged with the six default lines.
        start(null, "messages:\n  PingAlert:\n    message:\n    - kept\n");
        assertEquals(800, load("config.yml").getInt("settings.PingAlert.KickPing.maxping"));
        assertEquals(Arrays.asList("kept"), load("messages.yml").getStringList("messages.PingAlert.message"));
    }

    @Test
    void checkWarnsOverThresholdsAndKicksAtMaxping() throws Exception {
        start(FAST_CHECK, null);
        // Pings against thresholds 300, 450 and 500 and maxping 800: over them, under all, exactly
        // at maxping, and over it with the bypass permission.
        StandInSender steve = proxy.join("Steve", 460);
        StandInSender low = proxy.join("Low", 100);
        StandInSender alex = proxy.join("Alex", 800);
        StandInSender ann = proxy.join("Ann", 900, "universeping.bypass");
        // Twelve lines for the bypassed player means two six-line rounds, so it was checked twice
        // without a kick.
        await(() -> alex.kick != null && ann.lines.size() >= 12);

        // Only the first round is compared, since later rounds keep appending.
        assertEquals(Arrays.asList(HEADER, " ", c("&7Hey &aSteve &7you have"), c("&7a bad ping: &a460ms"), " ", HEADER), steve.lines.subList(0, 6));
        assertTrue(low.lines.isEmpty());
        // One warning, then the kick: 800 equals maxping and is still kicked, and once off the
        // proxy it gets no more lines.
        assertEquals(6, alex.lines.size());
        assertEquals(String.join("\n", HEADER, " ", c("&7Hey &aAlex &7you have"), c("&7a bad ping: &a800ms"),
                c("&eCheck your Internet connection"), c("&6This is not a problem of our network"), " ", HEADER), alex.kick);
        assertNull(proxy.getPlayer("Alex"));
        assertNull(ann.kick);
        assertNotNull(proxy.getPlayer("Ann"));
    }

    @Test
    void checkWithKickPingDisabledOnlyWarns() throws Exception {
        start("settings:\n  CheckPingInterval: 1\n  PingAlert:\n    KickPing:\n      enabled: false\n", null);
        StandInSender alex = proxy.join("Alex", 900);
        // With kicking off, 900 ms only brings two warning rounds and the player stays.
        await(() -> alex.lines.size() >= 12);
        assertNull(alex.kick);
        assertNotNull(proxy.getPlayer("Alex"));
    }

    @Test
    void helpNeedsItsPermission() throws Exception {
        start(null, null);
        // Plain uping with universeping.help and uping help with universeping.commands give the
        // same help; a player with neither gets one refusal line.
        StandInSender helper = run(proxy.join("Helper", 0, "universeping.help"), "uping");
        StandInSender staff = run(proxy.join("Staff", 0, "universeping.commands"), "uping help");
        StandInSender guest = run(proxy.join("Guest", 0), "uping help");
        assertEquals(c("&a/uping reload &8- &7reload the plugin"), helper.lines.get(2));
        assertEquals(helper.lines, staff.lines);
        assertEquals(Arrays.asList(c("&8Hey! &7You don't have permissions for this action")), guest.lines);
    }

    @Test
    void infoShowsVersionAndAuthorFromDescription() throws Exception {
        start(null, null);
        List<String> lines = run(proxy.join("Steve", 0, "universeping.info"), "uping info").lines;
        assertEquals(c("&aVersion&8: &71.0"), lines.get(2));
        assertEquals(c("&aAuthor&8: &7PluginDev"), lines.get(3));
    }

    @Test
    void reloadMakesTheCheckSendChangedMessages() throws Exception {
        start(FAST_CHECK, null);
        // Rewritten while the plugin runs; only the reload makes later rounds use it, and %ping%
        // then reads 460.
        Files.writeString(plugins.resolve("UniversePing/messages.yml"), "messages:\n  PingAlert:\n    message:\n    - '&anew %ping%'\n");
        StandInSender steve = run(proxy.join("Steve", 460, "universeping.reload"), "uping reload");
        assertEquals(c("&aReload completed &8- &7Reload of configurations finished."), steve.lines.get(2));
        await(() -> steve.lines.contains(c("&anew 460")));
    }

    @Test
    void consoleIsRefused() throws Exception {
        start(null, null);
        // Dispatch still returns true because the command exists; the refusal is the last line.
        List<String> lines = run(proxy.console, "uping").lines;
        assertEquals(c("&4UniversePing: &cThis command is only for players."), lines.get(lines.size() - 1));
    }

    private void start(String config, String messages) throws IOException {
        // Null leaves a file as it is, absent on a first start or as an earlier start left it;
        // REPLACE_EXISTING lets a restart copy the jar again.
        Path data = Files.createDirectories(plugins.resolve("UniversePing"));
        Files.copy(Path.of(System.getProperty("pluginJar")), plugins.resolve("universeping.jar"), StandardCopyOption.REPLACE_EXISTING);
        if (config != null) {
            Files.writeString(data.resolve("config.yml"), config);
        }
        if (messages != null) {
            Files.writeString(data.resolve("messages.yml"), messages);
        }
        proxy = new StandInProxy(plugins.toFile());
        proxy.start();
        assertNotNull(proxy.getPluginManager().getPlugin("UniversePing"));
    }

    private StandInSender run(StandInSender sender, String command) {
        // dispatchCommand gives false for an unknown command and runs a known one in this thread,
        // so the sender's lines are ready on return.
        assertTrue(proxy.getPluginManager().dispatchCommand(sender.sender, command));
        return sender;
    }

    private Configuration load(String name) throws IOException {
        return ConfigurationProvider.getProvider(YamlConfiguration.class).load(plugins.resolve("UniversePing").resolve(name).toFile());
    }

    private static void await(BooleanSupplier condition) throws InterruptedException {
        // Checks every 50 ms and fails with timed out after 10 seconds, about 200 polls.
        for (long end = System.nanoTime() + 10_000_000_000L; !condition.getAsBoolean(); Thread.sleep(50)) {
            assertTrue(System.nanoTime() < end, "timed out");
        }
    }

    private static String c(String text) {
        return ChatColor.translateAlternateColorCodes('&', text);
    }
}
