// Stand-in for the BungeeCord proxy: it loads plug-in jars from a plugins folder through the API's
// own PluginManager, runs their scheduled tasks and hands them a console and players typed in.
package standin;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.lang.reflect.Field;
import java.lang.reflect.Proxy;
import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Logger;

import net.md_5.bungee.api.ProxyConfig;
import net.md_5.bungee.api.ProxyServer;
import net.md_5.bungee.api.ReconnectHandler;
import net.md_5.bungee.api.CommandSender;
import net.md_5.bungee.api.Title;
import net.md_5.bungee.api.chat.BaseComponent;
import net.md_5.bungee.api.config.ConfigurationAdapter;
import net.md_5.bungee.api.config.ServerInfo;
import net.md_5.bungee.api.connection.ProxiedPlayer;
import net.md_5.bungee.api.plugin.Plugin;
import net.md_5.bungee.api.plugin.PluginManager;

public class StandInProxy extends ProxyServer {
    /**
     * Keyed by the exact name, so getPlayer is case-sensitive here, whereas BungeeCord looks
     * players up ignoring case.
     */
    final Map<String, ProxiedPlayer> players = new ConcurrentHashMap<>();
    public final StandInSender console = new StandInSender(this, CommandSender.class, "CONSOLE", 0, null, Collections.emptySet());
    private final Logger logger = Logger.getLogger("StandInProxy");
    private final StandInScheduler scheduler = new StandInScheduler();
    private final File pluginsFolder;
    private final PluginManager pluginManager;

    public StandInProxy(File pluginsFolder) {
        this.pluginsFolder = pluginsFolder;
        ProxyServer.setInstance(this);
        pluginManager = new PluginManager(this);
    }

    /** Type lines: join NAME PING [PERMISSION...], as NAME COMMAND..., end, or a console command. */
    public static void main(String[] args) throws IOException {
        System.setProperty("java.util.logging.SimpleFormatter.format", "[%4$s] %5$s%6$s%n");
        StandInProxy proxy = new StandInProxy(new File("plugins"));
        proxy.start();
        BufferedReader input = new BufferedReader(new InputStreamReader(System.in));
        for (String line; (line = input.readLine()) != null && !line.trim().equals("end"); ) {
            String[] words = line.trim().split("\\s+");
            try {
                if (words[0].equals("join")) {
                    proxy.join(words[1], Integer.parseInt(words[2]), Arrays.copyOfRange(words, 3, words.length));
                } else if (words[0].equals("as")) {
                    ProxiedPlayer player = proxy.getPlayer(words[1]);
                    if (player == null) {
                        System.out.println("No connected player named " + words[1]);
                    } else {
                        proxy.dispatch(player, line.trim().split("\\s+", 3)[2]);
                    }
                } else if (!words[0].isEmpty()) {
                    proxy.dispatch(proxy.console.sender, line.trim());
                }
            } catch (RuntimeException e) {
                System.out.println("Malformed line: " + line);
            }
        }
        proxy.stop();
    }

    public void start() {
        pluginManager.detectPlugins(pluginsFolder);
        pluginManager.loadPlugins();
        pluginManager.enablePlugins();
    }

    /** A player connects to the server "lobby"; one joining under a connected name replaces it. */
    public StandInSender join(String name, int ping, String... permissions) {
        StandInSender player = new StandInSender(this, ProxiedPlayer.class, name, ping, "lobby", Arrays.asList(permissions));
        players.put(name, (ProxiedPlayer) player.sender);
        return player;
    }

    private void dispatch(CommandSender sender, String command) {
        if (!pluginManager.dispatchCommand(sender, command)) {
            System.out.println("Unknown command: " + command);
        }
    }

    /** Disables the plug-ins, ends the scheduler and frees the API's single proxy slot. */
    @Override
    public void stop() {
        // Calls onDisable on each plug-in and nothing more: players are neither disconnected nor
        // removed, unlike BungeeCord, whose stop kicks every player.
        for (Plugin plugin : pluginManager.getPlugins()) {
            plugin.onDisable();
        }
        scheduler.executor.shutdownNow();
        try {
            Field instance = ProxyServer.class.getDeclaredField("instance");
            instance.setAccessible(true);
            instance.set(null, null);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    @Override
    public Logger getLogger() {
        return logger;
    }

    @Override
    public File getPluginsFolder() {
        return pluginsFolder;
    }

    @Override
    public PluginManager getPluginManager() {
        return pluginManager;
    }

    @Override
    public StandInScheduler getScheduler() {
        return scheduler;
    }

    @Override
    public Collection<ProxiedPlayer> getPlayers() {
        return players.values();
    }

    @Override
    public ProxiedPlayer getPlayer(String name) {
        return players.get(name);
    }

    @Override
    public CommandSender getConsole() {
        return console.sender;
    }

    /**
     * Nothing is ever disabled here; BungeeCord takes this list from its configuration.
     */
    @Override
    public Collection<String> getDisabledCommands() {
        return Collections.emptySet();
    }

    /** Only isLogCommands is read, by PluginManager.dispatchCommand; commands are not logged. */
    @Override
    public ProxyConfig getConfig() {
        return (ProxyConfig) Proxy.newProxyInstance(ProxyConfig.class.getClassLoader(), new Class<?>[] {ProxyConfig.class}, (config, method, args) -> {
            if (method.getName().equals("isLogCommands")) {
                return false;
            }
            throw new UnsupportedOperationException(method.getName());
        });
    }

    /**
     * From here on every member throws UnsupportedOperationException where BungeeCord answers, so
     * a plug-in calling one fails; getOnlineCount does too, although players are held.
     */
    @Override
    public String getName() {
        throw new UnsupportedOperationException();
    }

    @Override
    public String getVersion() {
        throw new UnsupportedOperationException();
    }

    @Override
    public String getTranslation(String name, Object... args) {
        throw new UnsupportedOperationException();
    }

    @Override
    public ProxiedPlayer getPlayer(UUID uuid) {
        throw new UnsupportedOperationException();
    }

    @Override
    public Map<String, ServerInfo> getServers() {
        throw new UnsupportedOperationException();
    }

    @Override
    public ServerInfo getServerInfo(String name) {
        throw new UnsupportedOperationException();
    }

    @Override
    public ConfigurationAdapter getConfigurationAdapter() {
        throw new UnsupportedOperationException();
    }

    @Override
    public void setConfigurationAdapter(ConfigurationAdapter adapter) {
        throw new UnsupportedOperationException();
    }

    @Override
    public ReconnectHandler getReconnectHandler() {
        throw new UnsupportedOperationException();
    }

    @Override
    public void setReconnectHandler(ReconnectHandler handler) {
        throw new UnsupportedOperationException();
    }

    @Override
    public void stop(String reason) {
        throw new UnsupportedOperationException();
    }

    @Override
    public void registerChannel(String channel) {
        throw new UnsupportedOperationException();
    }

    @Override
    public void unregisterChannel(String channel) {
        throw new UnsupportedOperationException();
    }

    @Override
    public Collection<String> getChannels() {
        throw new UnsupportedOperationException();
    }

    @Override
    public String getGameVersion() {
        throw new UnsupportedOperationException();
    }

    @Override
    public int getProtocolVersion() {
        throw new UnsupportedOperationException();
    }

    @Override
    public ServerInfo constructServerInfo(String name, InetSocketAddress address, String motd, boolean restricted) {
        throw new UnsupportedOperationException();
    }

    @Override
    public ServerInfo constructServerInfo(String name, SocketAddress address, String motd, boolean restricted) {
        throw new UnsupportedOperationException();
    }

    @Override
    public int getOnlineCount() {
        throw new UnsupportedOperationException();
    }

    @Override
    public void broadcast(String message) {
        throw new UnsupportedOperationException();
    }

    @Override
    public void broadcast(BaseComponent... message) {
        throw new UnsupportedOperationException();
    }

    @Override
    public void broadcast(BaseComponent message) {
        throw new UnsupportedOperationException();
    }

    @Override
    public Collection<ProxiedPlayer> matchPlayer(String match) {
        throw new UnsupportedOperationException();
    }

    @Override
    public Title createTitle() {
        throw new UnsupportedOperationException();
    }

    @Override
    public Unsafe unsafe() {
        throw new UnsupportedOperationException();
    }
}
