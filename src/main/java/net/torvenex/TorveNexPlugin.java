/*
 * Shows each permitted player an optional TPS/MSPT/ping bar and a JVM memory bar, which they
 * control through commands and a one-row settings inventory. onEnable registers the commands and
 * listeners, loads playerdata.yml, creates one display per bar and starts a task that runs every 2
 * ticks. Each run advances the rainbow phase, refreshes the bars of opted-in players and may play
 * a low-TPS alert. All preferences live in the shared `data` YAML and go through synchronized
 * accessors. Each setter writes the file at once, and onDisable hides both bars and saves a final
 * time.
 */
package net.torvenex;

import java.io.File;
import java.io.IOException;
import java.util.Arrays;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import net.torvenex.compat.BarDisplay;
import net.torvenex.compat.DisplayFactory;
import net.torvenex.compat.SchedulerCompat;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.Material;
import org.bukkit.Sound;
import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.plugin.java.JavaPlugin;

/**
 * Acts as the main class, as the executor for all four commands and as the event listener;
 * onEnable registers it in each of these roles.
 */
public class TorveNexPlugin extends JavaPlugin implements CommandExecutor, Listener {

    /**
     * Separate displays for the TPS bar and the RAM bar, so each can be
     * toggled on/off independently.
     */
    private BarDisplay tpsDisplay;
    /**
     * Both displays are null until onEnable assigns them, which is why onDisable checks before
     * hiding.
     */
    private BarDisplay ramDisplay;

    /**
     * Increases by one on each scheduled run and indexes both rainbow arrays modulo their lengths.
     * The text colors therefore repeat every 7 steps and the bar color every 6.
     */
    private int rainbowPhase = 0;
    /** Anti-spam cooldown for the optional low-TPS alert sound. */
    private long lastAlertMillis = 0L;

    /**
     * Read by rainbowify, where character i gets entry (i + rainbowPhase) % 7.
     */
    private static final ChatColor[] RAINBOW_LEGACY = {
            ChatColor.RED, ChatColor.GOLD, ChatColor.YELLOW, ChatColor.GREEN,
            ChatColor.AQUA, ChatColor.BLUE, ChatColor.LIGHT_PURPLE
    };
    /**
     * Names handed to the display as the bar color in rainbow mode. With 6 entries and a change
     * every 2 ticks, the bar cycles through all of them every 12 ticks.
     */
    private static final String[] RAINBOW_BAR_COLORS = {
            "RED", "YELLOW", "GREEN", "BLUE", "PURPLE", "PINK"
    };

    /**
     * Set in loadData. Every preference accessor dereferences `data`, so loadData must run before
     * any of them.
     */
    private File dataFile;
    private FileConfiguration data;

    /**
     * Used only as the visible inventory title; onGuiClick recognizes the GUI by its holder, so
     * this text can change freely.
     */
    private static final String GUI_TITLE = ChatColor.DARK_PURPLE + "TorveNex Settings";

    @Override
    public void onEnable() {
        // All four commands come back to onCommand, which dispatches on the command name rather
        // than the label, so aliases still reach the right branch.
        getCommand("tpsbar").setExecutor(this);
        getCommand("rambar").setExecutor(this);
        getCommand("ram").setExecutor(this);
        getCommand("barsgui").setExecutor(this);
        Bukkit.getPluginManager().registerEvents(this, this);

        // Runs before the repeating task is scheduled below, so the task's preference reads find
        // `data` already loaded.
        loadData();
        // Writes the bundled config.yml only when none exists. checkTpsAlert reads its alert-sound
        // keys with in-code defaults, so missing keys still work.
        saveDefaultConfig();

        // Two separate instances let either bar be shown or hidden without touching the other.
        tpsDisplay = DisplayFactory.create();
        ramDisplay = DisplayFactory.create();

        // Log which scheduler and display implementation is in use.
        getLogger().info("Running on "
                + (SchedulerCompat.isFolia() ? "Folia" : "Bukkit/Spigot/Paper") + " scheduler, "
                + (DisplayFactory.supportsBossBar() ? "BossBar" : "action bar (1.8 fallback)")
                + " display.");

        // Register PlaceholderAPI placeholders if PlaceholderAPI is installed.
        // The plugin works fine without it.
        if (Bukkit.getPluginManager().getPlugin("PlaceholderAPI") != null) {
            // The expansion is given this plugin, so its placeholders can use the public accessors
            // at the end of the class.
            new TorveNexExpansion(this).register();
            getLogger().info("PlaceholderAPI found - registered %torvenex_...% placeholders.");
        }

        // Update every 2 ticks; this also drives the rainbow animation.
        SchedulerCompat.scheduleRepeating(this, () -> {
            // The repeating task starts after 2 ticks and repeats every 2 ticks, about ten runs a
            // second at 20 TPS. The phase is bumped before the update, so each run paints colors
            // shifted by one.
            rainbowPhase++;
            updateAllBars();
            checkTpsAlert();
        }, 2L, 2L);
    }

    @Override
    public void onDisable() {
        // The null checks cover an onEnable that stopped before the displays were created.
        if (tpsDisplay != null) tpsDisplay.hideAll();
        if (ramDisplay != null) ramDisplay.hideAll();
        // A last flush of the shared YAML; setters already save after each change.
        saveData();
    }

    // Persistence

    private void loadData() {
        // The result of mkdirs is ignored. If the folder can't be made, createNewFile below fails
        // and the failure is only logged.
        if (!getDataFolder().exists()) getDataFolder().mkdirs();
        dataFile = new File(getDataFolder(), "playerdata.yml");
        // A new empty file loads as an empty configuration, so every player then gets the default
        // for each preference.
        if (!dataFile.exists()) {
            try { dataFile.createNewFile(); } catch (IOException e) {
                getLogger().warning("Could not create playerdata.yml: " + e.getMessage());
            }
        }
        // YamlConfiguration.loadConfiguration returns a configuration even when the file can't be
        // read, so `data` is set after this line.
        data = YamlConfiguration.loadConfiguration(dataFile);
    }

    /**
     * Locks the same monitor as the accessors. The synchronized setters call it while already
     * holding that monitor, and Java monitors are reentrant, so the nested call does not block.
     */
    private synchronized void saveData() {
        // Returns quietly when loadData has not run yet.
        if (data == null || dataFile == null) return;
        try { data.save(dataFile); } catch (IOException e) {
            getLogger().warning("Could not save playerdata.yml: " + e.getMessage());
        }
    }

    /**
     * Preferences are keyed by "<uuid>.<name>" in playerdata.yml; a player with no entry gets the
     * default shown here. Every read and write holds the plug-in's lock, as on Folia commands and
     * the bar task run on different threads.
     */
    private synchronized boolean prefTps(UUID id)    { return data.getBoolean(id + ".tps", false); }
    private synchronized boolean prefRam(UUID id)    { return data.getBoolean(id + ".ram", false); }
    private synchronized boolean prefRainbow(UUID id) { return data.getBoolean(id + ".rainbow", false); }
    /**
     * The alert sound is opt-out with a default of true, while the tps, ram and rainbow flags are
     * opt-in and default to false.
     */
    private synchronized boolean prefAlertSound(UUID id) { return data.getBoolean(id + ".alert_sound", true); }
    /**
     * Each setter saves right after changing `data`, so every toggle or click causes one file
     * write.
     */
    private synchronized void setPrefAlertSound(UUID id, boolean value) {
        data.set(id + ".alert_sound", value);
        saveData();
    }

    // Per-bar customization preferences. "AUTO" means "use the green/yellow/red
    // thresholds" for the color.
    private synchronized String prefTpsColor(UUID id) { return data.getString(id + ".tps_color", "AUTO"); }
    /**
     * Stores any string it is given; the callers check it against VALID_BAR_COLORS before calling.
     */
    private synchronized void setTpsColor(UUID id, String value) {
        data.set(id + ".tps_color", value);
        saveData();
    }
    private synchronized String prefRamColor(UUID id) { return data.getString(id + ".ram_color", "AUTO"); }
    private synchronized String prefRamStyle(UUID id) { return data.getString(id + ".ram_style", "SOLID"); }
    private synchronized String prefRamFormat(UUID id) {
        // The default template uses the three placeholders that updatePlayerRamBar replaces.
        return data.getString(id + ".ram_format", "Ram: {used}/{max} ({percent}%)");
    }
    /**
     * Percent levels for RAM coloring: at or below warn is green, at or below crit is yellow,
     * anything above is red.
     */
    private synchronized double prefRamWarn(UUID id) { return data.getDouble(id + ".ram_warn", 60.0); }
    private synchronized double prefRamCrit(UUID id) { return data.getDouble(id + ".ram_crit", 85.0); }
    private synchronized void setRamColor(UUID id, String value) {
        data.set(id + ".ram_color", value);
        saveData();
    }
    private synchronized void setRamStyle(UUID id, String value) {
        data.set(id + ".ram_style", value);
        saveData();
    }
    private synchronized void setRamFormat(UUID id, String value) {
        data.set(id + ".ram_format", value);
        saveData();
    }
    /**
     * Stores both values as given, with no range or order check. colorFor tests warn first, so
     * with warn 90 and crit 50 a reading of 70% is green and 95% is red.
     */
    private synchronized void setRamThresholds(UUID id, double warn, double crit) {
        data.set(id + ".ram_warn", warn);
        data.set(id + ".ram_crit", crit);
        saveData();
    }
    /**
     * Setting a path to null removes it, so each later read falls back to its in-code default. The
     * RAM on/off flag, the TPS settings and rainbow mode are kept.
     */
    private synchronized void resetRamPrefs(UUID id) {
        data.set(id + ".ram_color", null);
        data.set(id + ".ram_style", null);
        data.set(id + ".ram_format", null);
        data.set(id + ".ram_warn", null);
        data.set(id + ".ram_crit", null);
        saveData();
    }
    private synchronized void setPrefTps(UUID id, boolean value) {
        data.set(id + ".tps", value);
        saveData();
    }
    private synchronized void setPrefRam(UUID id, boolean value) {
        data.set(id + ".ram", value);
        saveData();
    }
    private synchronized void setPrefRainbow(UUID id, boolean value) {
        data.set(id + ".rainbow", value);
        saveData();
    }

    /**
     * The gate for commands, GUI clicks, bar refreshes and alerts. It is evaluated on every
     * scheduled run, so losing torvenex.use stops refreshes from the next run on.
     */
    private boolean isAllowed(Player player) {
        return player.isOp() || player.hasPermission("torvenex.use");
    }

    // Events

    @EventHandler
    public void onJoin(PlayerJoinEvent e) {
        Player player = e.getPlayer();
        UUID id = player.getUniqueId();
        // A player without permission gets no bars on join, even if saved preferences say
        // otherwise.
        if (!isAllowed(player)) return;

        if (prefTps(id)) {
            tpsDisplay.show(player);
            // Fills the bar right away so it isn't blank until the next scheduled run.
            updatePlayerTpsBar(player);
        }
        if (prefRam(id)) {
            ramDisplay.show(player);
            updatePlayerRamBar(player);
        }
    }

    @EventHandler
    public void onQuit(PlayerQuitEvent e) {
        // Both displays are hidden regardless of preferences. The saved flags stay in
        // playerdata.yml, so onJoin can show the bars again.
        tpsDisplay.hide(e.getPlayer());
        ramDisplay.hide(e.getPlayer());
    }

    // Commands

    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        // Console and command blocks are refused here; the pattern variable gives the Player for
        // the rest of the method.
        if (!(sender instanceof Player player)) {
            sender.sendMessage(ChatColor.RED + "Only players can use this command.");
            return true;
        }
        if (!isAllowed(player)) {
            player.sendMessage(ChatColor.RED + "You don't have permission to use this.");
            return true;
        }

        UUID id = player.getUniqueId();

        if (command.getName().equalsIgnoreCase("tpsbar")) {
            return handleTpsCommand(player, args);
        }

        // /rambar behaves the same as /ram toggle: flip the flag, show or hide, then fill the bar
        // at once when enabling.
        if (command.getName().equalsIgnoreCase("rambar")) {
            if (prefRam(id)) {
                setPrefRam(id, false);
                ramDisplay.hide(player);
                player.sendMessage(ChatColor.YELLOW + "RAM bar disabled.");
            } else {
                setPrefRam(id, true);
                ramDisplay.show(player);
                player.sendMessage(ChatColor.GREEN + "RAM bar enabled.");
                updatePlayerRamBar(player);
            }
            return true;
        }

        if (command.getName().equalsIgnoreCase("barsgui")) {
            openGui(player);
            return true;
        }

        if (command.getName().equalsIgnoreCase("ram")) {
            return handleRamCommand(player, args);
        }

        // Reached only for a command name not matched above. Returning false makes Bukkit send the
        // usage text from plugin.yml.
        return false;
    }

    /**
     * Set.of has no defined iteration order, so the option lists joined into messages may come out
     * in any order. AUTO is not a bar color; it means the threshold color is used.
     */
    private static final Set<String> VALID_BAR_COLORS =
            Set.of("PINK", "BLUE", "RED", "GREEN", "YELLOW", "PURPLE", "WHITE", "AUTO");
    /**
     * Style names are stored for the RAM bar only; the TPS bar always passes SOLID.
     */
    private static final Set<String> VALID_BAR_STYLES =
            Set.of("SOLID", "SEGMENTED_6", "SEGMENTED_10", "SEGMENTED_12", "SEGMENTED_20");

    private boolean handleTpsCommand(Player player, String[] args) {
        UUID id = player.getUniqueId();
        // With no arguments the command toggles the bar, and any argument selects a sub-command.
        if (args.length == 0) {
            if (prefTps(id)) {
                setPrefTps(id, false);
                tpsDisplay.hide(player);
                player.sendMessage(ChatColor.YELLOW + "TPS bar disabled.");
            } else {
                setPrefTps(id, true);
                tpsDisplay.show(player);
                player.sendMessage(ChatColor.GREEN + "TPS bar enabled.");
                updatePlayerTpsBar(player);
            }
            return true;
        }

        // The sub-command is lowercased and values are uppercased below, so both match without
        // regard to case.
        String sub = args[0].toLowerCase();
        switch (sub) {
            case "color" -> {
                if (args.length < 2) {
                    player.sendMessage(ChatColor.RED + "Usage: /tpsbar color <"
                            + String.join("|", VALID_BAR_COLORS) + ">");
                    return true;
                }
                String color = args[1].toUpperCase();
                if (!VALID_BAR_COLORS.contains(color)) {
                    player.sendMessage(ChatColor.RED + "Invalid color. Options: "
                            + String.join(", ", VALID_BAR_COLORS));
                    return true;
                }
                setTpsColor(id, color);
                player.sendMessage(ChatColor.GREEN + "TPS bar color set to " + color + ".");
                return true;
            }

            case "alertsound" -> {
                // Reads and writes in two separate locked calls, so two toggles arriving at the
                // same moment may both read the same old value.
                boolean newValue = !prefAlertSound(id);
                setPrefAlertSound(id, newValue);
                player.sendMessage(newValue
                        ? ChatColor.GREEN + "Low-TPS alert sound enabled for you."
                        : ChatColor.YELLOW + "Low-TPS alert sound disabled for you.");
                return true;
            }

            // Unknown sub-commands still return true, so Bukkit's plugin.yml usage text is not
            // sent in addition to this message.
            default -> {
                player.sendMessage(ChatColor.RED + "Usage: /tpsbar, /tpsbar color <color>, /tpsbar alertsound");
                return true;
            }
        }
    }

    private boolean handleRamCommand(Player player, String[] args) {
        UUID id = player.getUniqueId();
        // With no arguments, /ram only prints help and does not toggle, unlike /tpsbar.
        if (args.length == 0) {
            player.sendMessage(ChatColor.GOLD + "/ram toggle" + ChatColor.GRAY
                    + " - enable/disable the RAM bar");
            player.sendMessage(ChatColor.GOLD + "/ram ram" + ChatColor.GRAY
                    + " - print current RAM usage to chat (no bar needed)");
            player.sendMessage(ChatColor.GOLD + "/ram color <color|AUTO>" + ChatColor.GRAY
                    + " - " + String.join(", ", VALID_BAR_COLORS));
            player.sendMessage(ChatColor.GOLD + "/ram style <style>" + ChatColor.GRAY + " - "
                    + String.join(", ", VALID_BAR_STYLES)
                    + ChatColor.DARK_GRAY + " (ignored on 1.8 fallback)");
            player.sendMessage(ChatColor.GOLD + "/ram format <text>" + ChatColor.GRAY
                    + " - placeholders: {used} {max} {percent}");
            player.sendMessage(ChatColor.GOLD + "/ram threshold <warn%> <crit%>" + ChatColor.GRAY
                    + " - percent levels for yellow/red auto-color");
            player.sendMessage(ChatColor.GOLD + "/ram reset" + ChatColor.GRAY
                    + " - restore all RAM bar defaults");
            return true;
        }

        String sub = args[0].toLowerCase();
        switch (sub) {
            case "toggle" -> {
                if (prefRam(id)) {
                    setPrefRam(id, false);
                    ramDisplay.hide(player);
                    player.sendMessage(ChatColor.YELLOW + "RAM bar disabled.");
                } else {
                    setPrefRam(id, true);
                    ramDisplay.show(player);
                    player.sendMessage(ChatColor.GREEN + "RAM bar enabled.");
                    updatePlayerRamBar(player);
                }
                return true;
            }

            case "color" -> {
                if (args.length < 2) {
                    player.sendMessage(ChatColor.RED + "Usage: /ram color <"
                            + String.join("|", VALID_BAR_COLORS) + ">");
                    return true;
                }
                String color = args[1].toUpperCase();
                if (!VALID_BAR_COLORS.contains(color)) {
                    player.sendMessage(ChatColor.RED + "Invalid color. Options: "
                            + String.join(", ", VALID_BAR_COLORS));
                    return true;
                }
                setRamColor(id, color);
                player.sendMessage(ChatColor.GREEN + "RAM bar color set to " + color + ".");
                return true;
            }

            case "style" -> {
                if (args.length < 2) {
                    player.sendMessage(ChatColor.RED + "Usage: /ram style <"
                            + String.join("|", VALID_BAR_STYLES) + ">");
                    return true;
                }
                String style = args[1].toUpperCase();
                if (!VALID_BAR_STYLES.contains(style)) {
                    player.sendMessage(ChatColor.RED + "Invalid style. Options: "
                            + String.join(", ", VALID_BAR_STYLES));
                    return true;
                }
                setRamStyle(id, style);
                player.sendMessage(ChatColor.GREEN + "RAM bar style set to " + style + ".");
                if (!DisplayFactory.supportsBossBar()) {
                    player.sendMessage(ChatColor.DARK_GRAY
                            + "(Note: this server is on the 1.8 action-bar fallback, so style has no visual effect here.)");
                }
                return true;
            }

            case "format" -> {
                if (args.length < 2) {
                    player.sendMessage(ChatColor.RED + "Usage: /ram format <text> - placeholders: {used} {max} {percent}");
                    return true;
                }
                // Joins every argument after "format" with single spaces. For example, "/ram
                // format Mem {used}GB" stores "Mem {used}GB".
                String format = String.join(" ", Arrays.copyOfRange(args, 1, args.length));
                setRamFormat(id, format);
                player.sendMessage(ChatColor.GREEN + "RAM bar format updated.");
                return true;
            }

            case "threshold" -> {
                // Both numbers are required; extra arguments after the second are ignored.
                if (args.length < 3) {
                    player.sendMessage(ChatColor.RED + "Usage: /ram threshold <warn%> <crit%>");
                    return true;
                }
                try {
                    // parseDouble also accepts forms such as "1e2" or "NaN". NaN makes every
                    // comparison in colorFor false, so the result is red.
                    double warn = Double.parseDouble(args[1]);
                    double crit = Double.parseDouble(args[2]);
                    setRamThresholds(id, warn, crit);
                    player.sendMessage(ChatColor.GREEN + "RAM thresholds set: warn at "
                            + warn + "%, critical at " + crit + "%.");
                } catch (NumberFormatException ex) {
                    player.sendMessage(ChatColor.RED + "Both values must be numbers, e.g. /ram threshold 60 85");
                }
                return true;
            }

            // Two labels share this case. It prints the same figures the bar uses, colored by the
            // player's thresholds: 3 of 4 GB is 75%, yellow under the default 60/85.
            case "ram", "usage" -> {
                double usedGb = getRamUsedGb();
                double maxGb = getRamMaxGb();
                double percent = getRamPercent();
                double warn = prefRamWarn(id);
                double crit = prefRamCrit(id);
                player.sendMessage(ChatColor.GOLD + "RAM usage: "
                        + colorFor(percent, warn, crit, false) + format2(usedGb) + "GB"
                        + ChatColor.GRAY + " / " + ChatColor.GOLD + format2(maxGb) + "GB"
                        + ChatColor.GRAY + " ("
                        + colorFor(percent, warn, crit, false) + String.format("%.0f", percent) + "%"
                        + ChatColor.GRAY + ")");
                return true;
            }

            case "reset" -> {
                // Clears only the five RAM customization keys handled by resetRamPrefs.
                resetRamPrefs(id);
                player.sendMessage(ChatColor.GREEN + "RAM bar settings reset to defaults.");
                return true;
            }

            default -> {
                player.sendMessage(ChatColor.RED + "Unknown /ram subcommand. Run /ram with no arguments for help.");
                return true;
            }
        }
    }

    // GUI

    private void openGui(Player player) {
        // Custom holder so onGuiClick below can recognize this inventory without
        // having to match the GUI title.
        TorveNexGuiHolder holder = new TorveNexGuiHolder();
        // A single row of 9 slots, where only slots 3 and 5 get items.
        Inventory gui = Bukkit.createInventory(holder, 9, GUI_TITLE);
        // The holder is created first because createInventory needs it, then it is given the
        // inventory it owns.
        holder.setInventory(gui);

        gui.setItem(3, rainbowToggleItem(player.getUniqueId()));
        gui.setItem(5, alertSoundToggleItem(player.getUniqueId()));

        player.openInventory(gui);
    }

    private ItemStack rainbowToggleItem(UUID id) {
        boolean rainbow = prefRainbow(id);
        // The material and name both come from the saved preference, so reopening or redrawing
        // always matches what is stored.
        ItemStack item = new ItemStack(rainbow ? Material.NETHER_STAR : Material.GRAY_DYE);
        ItemMeta meta = item.getItemMeta();
        meta.setDisplayName((rainbow ? ChatColor.GREEN : ChatColor.GRAY) + "Rainbow Mode: "
                + (rainbow ? ChatColor.GREEN + "ON" : ChatColor.RED + "OFF"));
        meta.setLore(List.of(ChatColor.DARK_GRAY + "Click to toggle"));
        item.setItemMeta(meta);
        return item;
    }

    private ItemStack alertSoundToggleItem(UUID id) {
        boolean enabled = prefAlertSound(id);
        ItemStack item = new ItemStack(enabled ? Material.BELL : Material.GRAY_DYE);
        ItemMeta meta = item.getItemMeta();
        meta.setDisplayName((enabled ? ChatColor.GREEN : ChatColor.GRAY) + "Low-TPS Alert Sound: "
                + (enabled ? ChatColor.GREEN + "ON" : ChatColor.RED + "OFF"));
        meta.setLore(List.of(
                ChatColor.DARK_GRAY + "Plays a sound when TPS drops",
                ChatColor.DARK_GRAY + "below the configured threshold.",
                ChatColor.DARK_GRAY + "Click to toggle"));
        item.setItemMeta(meta);
        return item;
    }

    // Handles clicks in the settings GUI, identified through its holder rather
    // than through the title string.
    @EventHandler
    public void onGuiClick(InventoryClickEvent e) {
        // Clicks in any inventory not owned by the settings holder pass through untouched.
        if (!(e.getInventory().getHolder() instanceof TorveNexGuiHolder)) return;
        e.setCancelled(true); // keep the GUI read-only no matter what gets clicked
        if (!(e.getWhoClicked() instanceof Player player)) return;
        // The click is already cancelled, so a player without permission can't move items and
        // nothing changes.
        if (!isAllowed(player)) return;

        // Only react to clicks in the top (GUI) inventory, not the player's own
        // bottom inventory shown alongside it.
        if (e.getClickedInventory() == null
                || !e.getClickedInventory().equals(e.getView().getTopInventory())) return;

        UUID id = player.getUniqueId();
        // These slot numbers must match the setItem positions in openGui; moving an item means
        // changing both places.
        if (e.getSlot() == 3) {
            boolean newValue = !prefRainbow(id);
            setPrefRainbow(id, newValue);
            // Redraws the icon from the newly saved value so the open GUI shows the change without
            // reopening.
            e.getInventory().setItem(3, rainbowToggleItem(id));
            player.sendMessage(newValue
                    ? ChatColor.GREEN + "Rainbow mode enabled."
                    : ChatColor.YELLOW + "Rainbow mode disabled.");
        } else if (e.getSlot() == 5) {
            boolean newValue = !prefAlertSound(id);
            setPrefAlertSound(id, newValue);
            e.getInventory().setItem(5, alertSoundToggleItem(id));
            player.sendMessage(newValue
                    ? ChatColor.GREEN + "Low-TPS alert sound enabled."
                    : ChatColor.YELLOW + "Low-TPS alert sound disabled.");
        }
    }

    /** Plays a sound for every eligible player when TPS drops below the configured
     * threshold, at most once per configured cooldown. Per-player opt-out applies. */
    private void checkTpsAlert() {
        // Only players who pass isAllowed and haven't opted out hear the sound.
        if (!getConfig().getBoolean("alert-sound.enabled", true)) return;
        double tps = getTps();
        double threshold = getConfig().getDouble("alert-sound.threshold", 15.0);
        // TPS exactly at the threshold does not trigger an alert; with the default of 15, only
        // 14.99 and below do.
        if (tps >= threshold) return;

        // For example, 30 seconds becomes 30000 ms. Because lastAlertMillis starts at 0, the first
        // drop after enable alerts at once.
        long cooldownMs = getConfig().getLong("alert-sound.cooldown-seconds", 30L) * 1000L;
        long now = System.currentTimeMillis();
        if (now - lastAlertMillis < cooldownMs) return;
        // The timestamp is set before any sound plays, so the cooldown starts even when no player
        // is eligible.
        lastAlertMillis = now;

        Sound sound;
        try {
            // Sound.valueOf throws IllegalArgumentException for an unknown name, which falls back
            // to the note-block pling.
            sound = Sound.valueOf(getConfig().getString("alert-sound.sound", "BLOCK_NOTE_BLOCK_PLING"));
        } catch (IllegalArgumentException e) {
            sound = Sound.BLOCK_NOTE_BLOCK_PLING;
        }
        for (Player player : Bukkit.getOnlinePlayers()) {
            if (!isAllowed(player)) continue;
            if (!prefAlertSound(player.getUniqueId())) continue;
            // Player.playSound is heard only by that player, at volume 1.0 and normal pitch 1.0.
            player.playSound(player.getLocation(), sound, 1.0f, 1.0f);
        }
    }

    // Bar updates

    private void updateAllBars() {
        // Re-reads each preference on every run, so changes from commands or the GUI take effect
        // within 2 ticks.
        for (Player player : Bukkit.getOnlinePlayers()) {
            if (!isAllowed(player)) continue;
            UUID id = player.getUniqueId();
            if (prefTps(id)) updatePlayerTpsBar(player);
            if (prefRam(id)) updatePlayerRamBar(player);
        }
    }

    private void updatePlayerTpsBar(Player player) {
        UUID id = player.getUniqueId();
        // The same server TPS is computed for every player, while ping is per player.
        double tps = getTps();
        double mspt = getMspt();
        int ping = player.getPing();
        boolean rainbow = prefRainbow(id);

        String title;
        String colorName;

        if (rainbow) {
            // Build the whole line in plain text, then paint every character
            // (except spaces) with the next rainbow color.
            String plain = "TPS: " + format2(tps) + " MSPT: " + format2(mspt) + " Ping: " + ping + "ms";
            title = rainbowify(plain);
            // The bar color follows the shared phase, and the player's TPS color override is
            // ignored in rainbow mode.
            colorName = RAINBOW_BAR_COLORS[rainbowPhase % RAINBOW_BAR_COLORS.length];
        } else {
            // TPS is green at 18 or more, yellow from 15 up to 18 and red below that. MSPT is
            // green up to 50 and yellow up to 80; ping is green up to 100 ms and yellow up to 200.
            // For example, 16.5 TPS is yellow.
            String tpsStr  = colorFor(tps, 18, 15, true) + format2(tps);
            String msptStr = colorFor(mspt, 50, 80, false) + format2(mspt);
            String pingStr = colorFor(ping, 100, 200, false) + ping + "ms";
            title = ChatColor.GRAY + "TPS: " + tpsStr + ChatColor.GRAY + " MSPT: " + msptStr + ChatColor.GRAY + " Ping: " + pingStr;

            String colorOverride = prefTpsColor(id);
            colorName = colorOverride.equals("AUTO")
                    ? barColorNameFor(tps, 18, 15, true)
                    : colorOverride;
        }
        // Fill is TPS divided by 20, kept between 0 and 1, so 15 TPS fills 75% of the bar.
        tpsDisplay.update(player, title, clamp(tps / 20.0), colorName, "SOLID");
    }

    private void updatePlayerRamBar(Player player) {
        UUID id = player.getUniqueId();
        double usedGb = getRamUsedGb();
        double maxGb = getRamMaxGb();
        double percent = getRamPercent();
        boolean rainbow = prefRainbow(id);
        double warn = prefRamWarn(id);
        double crit = prefRamCrit(id);
        // The template can hold any text, and each placeholder is replaced wherever it appears.
        // For example, 3 of 4 GB gives "Ram: 3.00/4.00 (75%)".
        String formatTemplate = prefRamFormat(id);

        // Substitute into the plain-text version of the format first, then
        // decide how it gets colored below.
        String plainText = formatTemplate
                .replace("{used}", format2(usedGb))
                .replace("{max}", format2(maxGb))
                .replace("{percent}", String.format("%.0f", percent));

        String title;
        String colorName;
        if (rainbow) {
            title = rainbowify(plainText);
            colorName = RAINBOW_BAR_COLORS[rainbowPhase % RAINBOW_BAR_COLORS.length];
        } else {
            // The gray code placed before colorCode is overridden right away, so the whole line
            // takes the threshold color.
            String colorCode = colorFor(percent, warn, crit, false);
            title = ChatColor.GRAY + colorCode + plainText;
            String colorOverride = prefRamColor(id);
            colorName = colorOverride.equals("AUTO")
                    ? barColorNameFor(percent, warn, crit, false)
                    : colorOverride;
        }
        // Fill is percent divided by 100, limited to 0..1. This is the only bar whose style comes
        // from a player preference.
        ramDisplay.update(player, title, clamp(percent / 100.0), colorName, prefRamStyle(id));
    }

    // Colors every character of the plain string with the next rainbow color,
    // leaving spaces uncolored. rainbowPhase bumps by 1 every 2 ticks (see
    // onEnable above), so the colors scroll across the line over time.
    private String rainbowify(String plain) {
        StringBuilder sb = new StringBuilder();
        // The color index uses the character's position, so spaces still move the sequence along
        // even though they aren't colored.
        for (int i = 0; i < plain.length(); i++) {
            char c = plain.charAt(i);
            if (c == ' ') {
                sb.append(c);
                continue;
            }
            // For example, at phase 3 the first character gets entry 3, GREEN, and the next one
            // gets AQUA.
            ChatColor color = RAINBOW_LEGACY[(i + rainbowPhase) % RAINBOW_LEGACY.length];
            sb.append(color).append(c);
        }
        return sb.toString();
    }

    private double getTps() {
        try {
            double[] tps = Bukkit.getTPS();
            // Uses the first of the returned averages and caps anything above 20.
            return Math.min(20.0, tps[0]);
        } catch (Throwable t) {
            return 20.0;
        }
    }

    private double getMspt() {
        try {
            // Falls back to 0 where this API is unavailable.
            return Bukkit.getAverageTickTime();
        } catch (Throwable t) {
            return 0.0;
        }
    }

    /**
     * String.format without a Locale uses the default locale, so the decimal separator may be a
     * comma.
     */
    private String format2(double value) {
        return String.format("%.2f", value);
    }

    /**
     * Keeps bar progress within 0..1; for example, a TPS above 20 would otherwise overfill.
     */
    private double clamp(double value) {
        if (value < 0.0) return 0.0;
        if (value > 1.0) return 1.0;
        return value;
    }

    // goodThreshold/warnThreshold: for "higherIsBetter" values (TPS), anything >=
    // good is green, >= warn is yellow, otherwise red. For "lower is better"
    // values (MSPT/ping), it flips (<= good is green, <= warn is yellow, else red).
    private String colorFor(double value, double goodThreshold, double warnThreshold, boolean higherIsBetter) {
        // The good test runs first. With higherIsBetter false and thresholds 60/85, the value 50
        // is green, 70 is yellow and 90 is red.
        boolean good = higherIsBetter ? value >= goodThreshold : value <= goodThreshold;
        boolean warn = higherIsBetter ? value >= warnThreshold : value <= warnThreshold;
        if (good) return ChatColor.GREEN.toString();
        if (warn) return ChatColor.YELLOW.toString();
        return ChatColor.RED.toString();
    }

    /**
     * Uses the same bands as colorFor but returns bar color names, so with equal arguments the
     * text and the bar always agree.
     */
    private String barColorNameFor(double value, double goodThreshold, double warnThreshold, boolean higherIsBetter) {
        boolean good = higherIsBetter ? value >= goodThreshold : value <= goodThreshold;
        boolean warn = higherIsBetter ? value >= warnThreshold : value <= warnThreshold;
        if (good) return "GREEN";
        if (warn) return "YELLOW";
        return "RED";
    }

    // Public accessors for the same numbers the bars use.
    public double getRawTps()     { return getTps(); }
    public double getRawMspt()    { return getMspt(); }
    public double getRamUsedGb()  {
        Runtime r = Runtime.getRuntime();
        // Used heap is the current total heap minus its free part, divided by 1024³ to give GiB.
        return (r.totalMemory() - r.freeMemory()) / (1024.0 * 1024 * 1024);
    }
    public double getRamMaxGb()   { return Runtime.getRuntime().maxMemory() / (1024.0 * 1024 * 1024); }
    public double getRamPercent() {
        double max = getRamMaxGb();
        // Returns 0 when max is not positive. Otherwise, 3 GiB used of 4 GiB max gives 75.
        return max <= 0 ? 0 : (getRamUsedGb() / max) * 100.0;
    }
}
