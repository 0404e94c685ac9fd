package dev.fendetor.universeping;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.logging.Level;

import net.md_5.bungee.config.Configuration;
import net.md_5.bungee.config.ConfigurationProvider;
import net.md_5.bungee.config.YamlConfiguration;

/**
 * Static holder for two YAML files in the plugin data folder: config.yml (config, getConfig) and
 * messages.yml (messages, getMessages).
 */
public class FileManagement {
    private static universeping plugin;
    public static Configuration config;
    public static Configuration messages;
    /**
     * An IOException is rethrown unchecked, like a YAML error, so enable stops at its cause and
     * /uping reload reports the failure. config is assigned first, so a failure on messages.yml
     * still leaves config updated.
     */
    public static void reloadConfig() {
        try {
            config = ConfigurationProvider.getProvider(YamlConfiguration.class).load(new File(universeping.getInstance().getDataFolder(), "config.yml"));
            messages = ConfigurationProvider.getProvider(YamlConfiguration.class).load(new File(universeping.getInstance().getDataFolder(), "messages.yml"));
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }
    /**
     * Writes the in-memory objects back to disk, so both must already be loaded.
     */
    public static void saveConfig() {
        try {
            ConfigurationProvider.getProvider(YamlConfiguration.class).save(getConfig(), new File(universeping.getInstance().getDataFolder(), "config.yml"));
            ConfigurationProvider.getProvider(YamlConfiguration.class).save(getMessages(), new File(universeping.getInstance().getDataFolder(), "messages.yml"));
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
    public static void saveDefaultConfig() {
        File configFile = new File(universeping.getInstance().getDataFolder(), "config.yml");
        if (!universeping.getInstance().getDataFolder().exists()) {
            universeping.getInstance().getDataFolder().mkdir();
        }
        File messagesFile = new File(universeping.getInstance().getDataFolder(), "messages.yml");
        try {
            // Creates each missing file empty and leaves an existing one untouched. onEnable later
            // fills in the defaults in memory and saves them.
            configFile.createNewFile();
            messagesFile.createNewFile();
        } catch (IOException ex) {
            universeping.getInstance().getLogger().log(Level.SEVERE, "Could not save config to " + ex + "PrintStackTrace:");
            ex.printStackTrace();
        }
    }

    public static Configuration getConfig() {
        return config;
    }

    public static Configuration getMessages() {
        return messages;
    }

    /**
     * Order matters: the files are created first so that reloadConfig finds them when it loads.
     */
    public static void initConfig() {
        saveDefaultConfig();
        reloadConfig();
    }
}
