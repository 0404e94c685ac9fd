/*
 * Handles the /uping proxy command. execute turns away senders that are not players, then picks a
 * subcommand from the first argument: help (or no argument), reload or info. It sends the player
 * colour-formatted chat lines for that subcommand. Each subcommand first checks its own
 * permission, or universeping.commands, or universeping.*. reload hands off to
 * FileManagement.reloadConfig, and info reads the plugin description through the static
 * universeping instance.
 */
package dev.fendetor.universeping;

import java.util.ArrayList;
import java.util.List;

import net.md_5.bungee.api.ChatColor;
import net.md_5.bungee.api.CommandSender;
import net.md_5.bungee.api.chat.TextComponent;
import net.md_5.bungee.api.connection.ProxiedPlayer;
import net.md_5.bungee.api.plugin.Command;

public class CommandManager extends Command {
    public static universeping plugin;
    /**
     * Passing only a name gives the command no permission or aliases of its own, so access is
     * checked per subcommand inside execute.
     */
    public CommandManager() {
        super("uping");
    }
    @Override
    public void execute(CommandSender sender, String[] args) {
        // Console and other non-player senders get one error line and nothing else runs.
        if(!(sender instanceof ProxiedPlayer)) {
            sender.sendMessage(new TextComponent(c("&4UniversePing: &cThis command is only for players.")));
        } else {
            ProxiedPlayer player = (ProxiedPlayer) sender;
            // The length test comes first so args[0] is never read from an empty array; "/uping"
            // and "/uping help" in any case show the same block. A first argument that matches no
            // branch sends nothing at all.
            if (args.length == 0 || args[0].equalsIgnoreCase("help")) {
                if (!(player.hasPermission("universeping.help") || player.hasPermission("universeping.commands") || player.hasPermission("universeping.*"))) {
                    player.sendMessage(new TextComponent(c("&8Hey! &7You don't have permissions for this action")));
                    return;
                }
                player.sendMessage(new TextComponent(c("&7------------- &aUniverse Ping &7-------------")));
                // A single space is sent so the client shows a blank line between the header and
                // the entries.
                player.sendMessage(new TextComponent(" "));
                player.sendMessage(new TextComponent(c("&a/uping reload &8- &7reload the plugin")));
                player.sendMessage(new TextComponent(c("&a/uping info &8- &7check info of the plugin")));
                player.sendMessage(new TextComponent(" "));
                player.sendMessage(new TextComponent(c("&7------------- &aUniverse Ping &7-------------")));
            } else if (args[0].equalsIgnoreCase("reload")) {
                if (!(player.hasPermission("universeping.reload") || player.hasPermission("universeping.commands") || player.hasPermission("universeping.*"))) {
                    player.sendMessage(new TextComponent(c("&8Hey! &7You don't have permissions for this action")));
                    return;
                }
                // Reloads both config.yml and messages.yml from disk. If loading fails, reloadConfig
                // throws and the success lines are not sent.
                FileManagement.reloadConfig();
                player.sendMessage(new TextComponent(c("&7------------- &aUniverse Ping &7-------------")));
                player.sendMessage(new TextComponent(" "));
                player.sendMessage(new TextComponent(c("&aReload completed &8- &7Reload of configurations finished.")));
                player.sendMessage(new TextComponent(" "));
                player.sendMessage(new TextComponent(c("&7------------- &aUniverse Ping &7-------------")));
            } else if (args[0].equalsIgnoreCase("info")) {
                if (!(player.hasPermission("universeping.info") || player.hasPermission("universeping.commands") || player.hasPermission("universeping.*"))) {
                    player.sendMessage(new TextComponent(c("&8Hey! &7You don't have permissions for this action")));
                    return;
                }
                player.sendMessage(new TextComponent(c("&7------------- &aUniverse Ping &7-------------")));
                player.sendMessage(new TextComponent(" "));
                // Version and author come from the plugin's description as loaded by the proxy,
                // not from constants in this class.
                player.sendMessage(new TextComponent(c("&aVersion&8: &7" + universeping.getInstance().getDescription().getVersion())));
                player.sendMessage(new TextComponent(c("&aAuthor&8: &7" + universeping.getInstance().getDescription().getAuthor())));
                player.sendMessage(new TextComponent(c("&aSpigot Link&8: &7https://plugins.example/authors/")));
                player.sendMessage(new TextComponent(" "));
                player.sendMessage(new TextComponent(c("&7------------- &aUniverse Ping &7-------------")));
            }
        }
    }
    /**
     * Turns & colour codes into the section-sign codes the client renders, so "&aReload" becomes
     * green "Reload"; an & followed by a character that is not a colour or format code is left as
     * it is.
     */
    public String c(String msg) {
        return ChatColor.translateAlternateColorCodes('&', msg);
    }

    private void useless() {
        List<String> arrayList = new ArrayList<>();
        arrayList.forEach(System.out::println);
    }

}
