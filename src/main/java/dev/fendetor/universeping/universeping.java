/*
 * Watches player ping on the proxy. onEnable stores the static instance that FileManagement and
 * CommandManager read, loads config.yml and messages.yml, fills in any missing default keys, saves
 * both files, registers /uping and schedules a repeating task. Each run walks the online players
 * and calls warnPlayer on them, plus kickPlayer when kicking was enabled at startup. Both methods
 * re-read thresholds and message lines from the shared static configurations on every call, so
 * /uping reload changes them without a restart.
 */
package dev.fendetor.universeping;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.concurrent.TimeUnit;

import net.md_5.bungee.api.ChatColor;
import net.md_5.bungee.api.ProxyServer;
import net.md_5.bungee.api.chat.TextComponent;
import net.md_5.bungee.api.connection.ProxiedPlayer;
import net.md_5.bungee.api.plugin.Listener;
import net.md_5.bungee.api.plugin.Plugin;

public class universeping extends Plugin implements Listener {
    public static universeping instance;

    public static universeping getInstance() {
        return instance;
    }

    @Override
    public void onEnable() {
        // Must be set before initConfig, because FileManagement builds its file paths from
        // getInstance().
        instance = this;
        FileManagement.initConfig();
        getProxy().getPluginManager().registerListener(this, this);
        getProxy().getPluginManager().registerCommand(this, new CommandManager());
        getProxy().getConsole().sendMessage(new TextComponent(c("&b[Universe Ping] &fVersion &a1.0&f, created by &aPluginDev.")));
        getProxy().getConsole().sendMessage(new TextComponent(c("&b[Universe Ping] &fLoading &aconfig.yml &fKeys..")));
        // Each default is written only when its key is absent, so values already set in the file
        // are kept; saveConfig below writes the merged result back to disk.
        if (!FileManagement.getConfig().contains("settings.PingAlert.values")) {
            List<Integer> ms = new ArrayList<Integer>();
            // Ping thresholds in milliseconds; warnPlayer explains how they are matched.
            ms.add(300);
            ms.add(450);
            ms.add(500);
            FileManagement.getConfig().set("settings.PingAlert.values", ms);
        }
        if (!FileManagement.getConfig().contains("settings.PingAlert.KickPing.enabled")) {
            FileManagement.getConfig().set("settings.PingAlert.KickPing.enabled", true);
        }
        if (!FileManagement.getConfig().contains("settings.PingAlert.KickPing.maxping")) {
            FileManagement.getConfig().set("settings.PingAlert.KickPing.maxping", 800);
        }
        if (!FileManagement.getConfig().contains("settings.dateFormat")) {
            FileManagement.getConfig().set("settings.dateFormat", "dd/MM/yy");
        }
        if (!FileManagement.getConfig().contains("settings.CheckPingInterval")) {
            // Seconds between checks, used as both the first delay and the repeat period of the
            // scheduled task.
            FileManagement.getConfig().set("settings.CheckPingInterval", 15);
        }
        getProxy().getConsole().sendMessage(new TextComponent(c("&b[Universe Ping] &aconfig.yml &fKeys loaded.")));
        if (!FileManagement.getMessages().contains("messages.PingAlert.message")) {
            List<String> message = new ArrayList<String>();
            message.add("&7--------- &aPing &7---------");
            // warnPlayer and kickPlayer replace %empty% with a single space, so these entries show
            // as blank lines.
            message.add("%empty%");
            message.add("&7Hey &a%playername% &7you have");
            message.add("&7a bad ping: &a%ping%ms");
            message.add("%empty%");
            message.add("&7--------- &aPing &7---------");
            FileManagement.getMessages().set("messages.PingAlert.message", message);
        }
        if (!FileManagement.getMessages().contains("messages.PingAlert.Kick-Message")) {
            List<String> kickm = new ArrayList<String>();
            kickm.add("&7--------- &aPing &7---------");
            kickm.add("%empty%");
            kickm.add("&7Hey &a%playername% &7you have");
            kickm.add("&7a bad ping: &a%ping%ms");
            kickm.add("&eCheck your Internet connection");
            kickm.add("&6This is not a problem of our network");
            kickm.add("%empty%");
            kickm.add("&7--------- &aPing &7---------");
            FileManagement.getMessages().set("messages.PingAlert.Kick-Message", kickm);
        }
        FileManagement.saveConfig();
        // The enabled flag and the interval are read only here. A later reload does not
        // reschedule, so turning KickPing.enabled from false to true or changing CheckPingInterval
        // takes effect only at the next enable. Turning the flag to false does stop kicks, because
        // kickPlayer checks it again.
        if (FileManagement.getConfig().getBoolean("settings.PingAlert.KickPing.enabled")) {
            ProxyServer.getInstance().getScheduler().schedule(this, new Runnable() {
                @Override
                public void run() {
                    // warnPlayer runs before kickPlayer, so a player over both limits is sent the
                    // warning lines before being disconnected.
                    for (ProxiedPlayer individualplayer : getProxy().getPlayers()) {
                        warnPlayer(individualplayer);
                        kickPlayer(individualplayer);
                    }
                }
            }, FileManagement.getConfig().getInt("settings.CheckPingInterval"), FileManagement.getConfig().getInt("settings.CheckPingInterval"), TimeUnit.SECONDS);
        } else {
            ProxyServer.getInstance().getScheduler().schedule(this, new Runnable() {
                @Override
                public void run() {
                    for (ProxiedPlayer individualplayer : getProxy().getPlayers()) {
                        warnPlayer(individualplayer);
                    }
                }
            }, FileManagement.getConfig().getInt("settings.CheckPingInterval"), FileManagement.getConfig().getInt("settings.CheckPingInterval"), TimeUnit.SECONDS);
        }
    }

    public static void warnPlayer(ProxiedPlayer player) {
        // Thresholds are tried in list order. The first one the ping meets or exceeds sends the
        // message once and ends the loop, so the lines go out at most once per run. With 300, 450,
        // 500, a ping of 460 matches 300 and gets one message, while 299 matches none.
        for (Integer ms : FileManagement.getConfig().getIntList("settings.PingAlert.values")) {
            if (player.getPing() == ms||player.getPing() > ms) {
                // The pattern comes from settings.dateFormat, dd/MM/yy by default; a pattern
                // SimpleDateFormat cannot parse makes its constructor throw. The date is worked
                // out once per warning, not once per line.
                String date = new SimpleDateFormat(FileManagement.getConfig().getString("settings.dateFormat")).format(Calendar.getInstance().getTime());
                for (String msg : FileManagement.getMessages().getStringList("messages.PingAlert.message")) {
                    // Colour codes are translated before the placeholders are filled, so &
                    // characters inside a player or server name stay literal.
                    msg = color(msg)
                            .replace("%playername%", player.getName())
                            .replace("%ping%", "" + player.getPing())
                            .replace("%empty%", " ")
                            .replace("%date%", date)
                            .replace("%server%", player.getServer().getInfo().getName());
                    player.sendMessage(new TextComponent(msg));
                }
                break;
            }
        }
    }

    public static void kickPlayer(ProxiedPlayer player) {
        if (FileManagement.getConfig().getBoolean("settings.PingAlert.KickPing.enabled")) {
            // Kicks at or above maxping: with the default 800, a ping of 800 is kicked and 799 is
            // not.
            if (player.getPing() > FileManagement.getConfig().getInt("settings.PingAlert.KickPing.maxping") || player.getPing() == FileManagement.getConfig().getInt("settings.PingAlert.KickPing.maxping")) {
                // Players holding universeping.bypass or universeping.* are never kicked, though
                // warnPlayer still messages them.
                if (!player.hasPermission("universeping.bypass") && !player.hasPermission("universeping.*")) {
                    String date = new SimpleDateFormat(FileManagement.getConfig().getString("settings.dateFormat")).format(Calendar.getInstance().getTime());
                    // the first line starts the kick message, later lines are joined with line breaks
                    String kickMessage = "not-lines";
                    for (String line : FileManagement.getMessages().getStringList("messages.PingAlert.Kick-Message")) {
                        line = color(line)
                                .replace("%playername%", player.getName())
                                .replace("%ping%", "" + player.getPing())
                                .replace("%empty%", " ")
                                .replace("%date%", date)
                                .replace("%server%", player.getServer().getInfo().getName());
                        if (kickMessage == "not-lines") {
                            kickMessage = line;
                        } else {
                            kickMessage = kickMessage + "\n" + line;
                        }
                    }
                    // If Kick-Message is empty, kickMessage keeps its initial value and that text is
                    // what the player is shown.
                    player.disconnect(new TextComponent(kickMessage));
                }
            }
        }
    }
    /**
     * Static twin of c, used by warnPlayer and kickPlayer, which have no instance to call c on.
     */
    public static String color(String msg) {
        return ChatColor.translateAlternateColorCodes('&', msg);
    }
    /**
     * Instance version used for the console lines in onEnable.
     */
    public String c(String msg) {
        return ChatColor.translateAlternateColorCodes('&', msg);
    }
}
