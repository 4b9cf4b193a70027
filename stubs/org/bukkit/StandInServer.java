// Stand-in for a Paper server, which can't be had here (see README): it loads the plug-in that
// plugin.yml names, ticks 20 times a second and runs console lines. Not part of the plug-in jar.
package org.bukkit;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.function.Consumer;
import java.util.logging.Handler;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import io.papermc.paper.threadedregions.scheduler.GlobalRegionScheduler;
import io.papermc.paper.threadedregions.scheduler.ScheduledTask;

import me.clip.placeholderapi.PlaceholderAPI;

import net.md_5.bungee.api.ChatMessageType;
import net.md_5.bungee.api.chat.BaseComponent;

import org.bukkit.boss.BarColor;
import org.bukkit.boss.BarStyle;
import org.bukkit.boss.BossBar;
import org.bukkit.command.CommandSender;
import org.bukkit.command.PluginCommand;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.inventory.InventoryView;
import org.bukkit.inventory.ItemStack;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.scheduler.BukkitScheduler;
import org.bukkit.scheduler.BukkitTask;
import org.yaml.snakeyaml.Yaml;

public class StandInServer implements PluginManager, BukkitScheduler, GlobalRegionScheduler {
    private final File folder;
    private final PrintStream out;
    private final CommandSender console;
    private final Map<String, ServerPlayer> players = new LinkedHashMap<>();
    private final List<Bar> bars = new ArrayList<>();
    private final Map<Method, Listener> handlers = new LinkedHashMap<>();
    private final List<Task> tasks = new ArrayList<>();
    private final long[] tickNanos = new long[20];
    private long tick;
    private long ticksDone;
    private long resumeTick;
    private long lagMs;
    private boolean stopped;
    private String pluginName;
    private JavaPlugin plugin;

    public StandInServer(File folder, PrintStream out) {
        this.folder = folder;
        this.out = out;
        console = message -> out.println("console: " + message);
        Bukkit.server = this;
    }

    /** Arguments: the server folder, by default target/server. */
    public static void main(String[] args) throws Exception {
        File folder = new File(args.length > 0 ? args[0] : System.getProperty("server.folder", "target/server"));
        new StandInServer(folder, System.out).run(new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8)));
    }

    /** Enables the plug-in, then ticks and runs console lines until stop or the end of the input. */
    public void run(BufferedReader input) throws Exception {
        BlockingQueue<String> lines = new LinkedBlockingQueue<>();
        Thread reader = new Thread(() -> {
            try {
                for (String line; (line = input.readLine()) != null; ) lines.add(line);
            } catch (IOException e) {
                out.println("console: " + e);
            }
            lines.add("stop");
        });
        reader.setDaemon(true);
        reader.start();
        start();
        while (true) {
            long begin = System.nanoTime();
            tick++;
            while (!stopped && tick >= resumeTick && !lines.isEmpty()) handle(lines.poll());
            if (stopped) return;
            for (int i = 0; i < tasks.size(); i++) {
                Task task = tasks.get(i);
                if (task.next <= tick) {
                    task.next += task.period;
                    task.run.run();
                }
            }
            Thread.sleep(lagMs);
            long tookNanos = System.nanoTime() - begin;
            tickNanos[(int) (ticksDone++ % 20)] = tookNanos;
            Thread.sleep(Math.max(0, 50 - tookNanos / 1_000_000));
        }
    }

    /** Loads plugin.yml from the classpath, creates its main class and enables it. */
    @SuppressWarnings("unchecked")
    public void start() throws Exception {
        Map<String, Object> description = new Yaml().load(getClass().getResourceAsStream("/plugin.yml"));
        pluginName = (String) description.get("name");
        plugin = (JavaPlugin) Class.forName((String) description.get("main")).getDeclaredConstructor().newInstance();
        Logger logger = Logger.getAnonymousLogger();
        logger.setUseParentHandlers(false);
        logger.addHandler(new Handler() {
            @Override
            public void publish(LogRecord record) {
                out.println("[" + pluginName + "] " + record.getLevel() + " " + record.getMessage());
            }

            @Override
            public void flush() {
            }

            @Override
            public void close() {
            }
        });
        Map<String, Object> commands = (Map<String, Object>) description.getOrDefault("commands", Map.of());
        plugin.init(new File(folder, "plugins/" + pluginName), logger, commands.keySet());
        out.println("Enabling " + pluginName + " v" + description.get("version"));
        plugin.onEnable();
    }

    /** Runs one console line (README lists them). */
    public void handle(String line) {
        String[] words = line.trim().split(" +");
        try {
            switch (words[0]) {
                case "" -> { }
                case "join" -> join(words);
                case "quit" -> quit(player(words[1]));
                case "click" -> click(player(words[1]), Integer.parseInt(words[2]));
                case "lag" -> lagMs = Long.parseLong(words[1]);
                case "wait" -> resumeTick = tick + Long.parseLong(words[1]);
                case "look" -> look(player(words[1]));
                case "papi" -> out.println(words[1] + " papi: "
                        + PlaceholderAPI.setPlaceholders(player(words[1]), line.trim().split(" +", 3)[2]));
                case "stop" -> {
                    plugin.onDisable();
                    stopped = true;
                    out.println("Server stopped");
                }
                default -> {
                    if (words[0].startsWith("/")) command(console, words);
                    else if (player(words[0]).online) command(player(words[0]), Arrays.copyOfRange(words, 1, words.length));
                    else out.println(words[0] + " is not online");
                }
            }
        } catch (RuntimeException e) {
            out.println("Could not run '" + line + "': " + e);
        }
    }

    public ServerPlayer player(String name) {
        return players.computeIfAbsent(name, ServerPlayer::new);
    }

    private void command(CommandSender sender, String[] words) {
        String label = words[0].substring(1);
        PluginCommand command = plugin.getCommand(label);
        if (command == null) sender.sendMessage("Unknown command.");
        else command.getExecutor().onCommand(sender, command, label, Arrays.copyOfRange(words, 1, words.length));
    }

    private void join(String[] words) {
        ServerPlayer player = player(words[1]);
        if (player.online) return;
        player.op = false;
        player.ping = 0;
        for (int i = 2; i < words.length; i++) {
            if (words[i].equals("op")) player.op = true;
            else player.ping = Integer.parseInt(words[i]);
        }
        player.online = true;
        out.println(player.name + " joined");
        call(new PlayerJoinEvent(player));
    }

    private void quit(ServerPlayer player) {
        if (!player.online) return;
        call(new PlayerQuitEvent(player));
        player.online = false;
        player.view = null;
        out.println(player.name + " left");
    }

    /** The raw slot counts the top inventory of the open view first, then the player's own 36. */
    private void click(ServerPlayer player, int rawSlot) {
        if (player.view == null) {
            out.println(player.name + " has no inventory open");
            return;
        }
        Slots top = (Slots) player.view.getTopInventory();
        Slots clicked = rawSlot < top.items.length ? top : player.own;
        int slot = clicked == top ? rawSlot : rawSlot - top.items.length;
        InventoryClickEvent event = new InventoryClickEvent(player.view, clicked, slot, player);
        call(event);
        // An uncancelled click here only empties the clicked slot, and no item moves to the cursor
        // as it would on a real server.
        if (event.isCancelled()) {
            out.println(player.name + " click " + rawSlot + " cancelled, slot holds " + clicked.items[slot]);
        } else {
            out.println(player.name + " click " + rawSlot + " took " + clicked.items[slot]);
            clicked.items[slot] = null;
        }
    }

    private void look(ServerPlayer player) {
        for (Bar bar : bars) {
            if (bar.players.contains(player)) {
                out.println(player.name + " sees bossbar: " + bar.title + " | " + bar.progress + " | " + bar.color
                        + " | " + bar.style);
            }
        }
        out.println(player.name + " sees actionbar: " + player.actionBar);
    }

    /**
     * Handlers run in registration order for every parameter type that accepts the event.
     * EventPriority and ignoreCancelled are not read here, whereas Bukkit orders handlers by
     * priority and can skip cancelled events.
     */
    private void call(Object event) {
        for (Map.Entry<Method, Listener> handler : handlers.entrySet()) {
            if (!handler.getKey().getParameterTypes()[0].isInstance(event)) continue;
            try {
                handler.getKey().invoke(handler.getValue(), event);
            } catch (IllegalAccessException | InvocationTargetException e) {
                throw new IllegalStateException("Could not pass " + event.getClass().getSimpleName(), e.getCause());
            }
        }
    }

    @Override
    public void registerEvents(Listener listener, Plugin owner) {
        // Only public methods, including inherited ones, are scanned here. Bukkit also finds
        // non-public handlers declared in the listener's own class.
        for (Method method : listener.getClass().getMethods()) {
            if (method.isAnnotationPresent(EventHandler.class) && method.getParameterCount() == 1) {
                handlers.put(method, listener);
            }
        }
    }

    /** PlaceholderAPI counts as installed. */
    @Override
    public Plugin getPlugin(String name) {
        if (name.equals("PlaceholderAPI")) return new Plugin() { };
        return name.equals(pluginName) ? plugin : null;
    }

    @Override
    public BukkitTask runTaskTimer(Plugin owner, Runnable task, long delay, long period) {
        tasks.add(new Task(task, tick + delay, period));
        return new BukkitTask() { };
    }

    @Override
    public ScheduledTask runAtFixedRate(Plugin owner, Consumer<ScheduledTask> task, long delay, long period) {
        // Folia would run the task on its global region thread, but here it joins the Bukkit task
        // list and runs on this single tick loop.
        ScheduledTask scheduled = new ScheduledTask() { };
        runTaskTimer(owner, () -> task.accept(scheduled), delay, period);
        return scheduled;
    }

    /** Average time of the last 20 ticks, in milliseconds. */
    double mspt() {
        long sum = 0;
        for (long nanos : tickNanos) sum += nanos;
        return ticksDone == 0 ? 0 : sum / 1e6 / Math.min(ticksDone, 20);
    }

    double tps() {
        // Unlike Paper's time-based averages, TPS here comes only from the mean of the last 20
        // ticks. It is 20 while that mean is at most 50 ms and 1000/mspt above it, so an 80 ms
        // mean gives 12.5.
        double mspt = mspt();
        return mspt <= 50 ? 20 : 1000 / mspt;
    }

    List<Player> onlinePlayers() {
        return players.values().stream().filter(player -> player.online).map(Player.class::cast).toList();
    }

    private static final class Task {
        private final Runnable run;
        private final long period;
        private long next;

        Task(Runnable run, long next, long period) {
            this.run = run;
            this.next = next;
            this.period = period;
        }
    }

    public class ServerPlayer implements Player {
        private final String name;
        private final UUID id;
        private final Slots own;
        private boolean op;
        private boolean online;
        private int ping;
        private String actionBar = "";
        private InventoryView view;
        private final Spigot spigot = new Spigot() {
            @Override
            public void sendMessage(ChatMessageType position, BaseComponent component) {
                // Components sent to any other position are dropped here, while Spigot would show
                // them in chat.
                if (position == ChatMessageType.ACTION_BAR) actionBar = component.toPlainText();
            }
        };

        ServerPlayer(String name) {
            this.name = name;
            id = UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8));
            own = new Slots(null, 36, name);
        }

        @Override
        public UUID getUniqueId() {
            return id;
        }

        @Override
        public boolean isOnline() {
            return online;
        }

        @Override
        public boolean isOp() {
            return op;
        }

        /** A player who is not op holds no permission. */
        @Override
        public boolean hasPermission(String permission) {
            return op;
        }

        @Override
        public int getPing() {
            return ping;
        }

        @Override
        public Location getLocation() {
            return new Location();
        }

        @Override
        public Spigot spigot() {
            return spigot;
        }

        @Override
        public void sendMessage(String message) {
            out.println(name + " chat: " + message);
        }

        @Override
        public void playSound(Location location, Sound sound, float volume, float pitch) {
            out.println(name + " sound: " + sound);
        }

        @Override
        public InventoryView openInventory(Inventory inventory) {
            Slots top = (Slots) inventory;
            view = () -> top;
            out.println(name + " opened inventory: " + top.title);
            for (int slot = 0; slot < top.items.length; slot++) {
                if (top.items[slot] != null) out.println(name + " slot " + slot + ": " + top.items[slot]);
            }
            return view;
        }
    }

    public static class Slots implements Inventory {
        private final InventoryHolder holder;
        private final String title;
        private final ItemStack[] items;

        Slots(InventoryHolder holder, int size, String title) {
            this.holder = holder;
            this.title = title;
            items = new ItemStack[size];
        }

        @Override
        public InventoryHolder getHolder() {
            return holder;
        }

        @Override
        public void setItem(int index, ItemStack item) {
            items[index] = item;
        }
    }

    class Bar implements BossBar {
        private final Set<Player> players = new LinkedHashSet<>();
        private String title;
        private double progress = 1.0;
        private BarColor color;
        private BarStyle style;

        Bar(String title, BarColor color, BarStyle style) {
            this.title = title;
            this.color = color;
            this.style = style;
            bars.add(this);
        }

        @Override
        public void setTitle(String title) {
            this.title = title;
        }

        @Override
        public void setProgress(double progress) {
            this.progress = progress;
        }

        @Override
        public void setColor(BarColor color) {
            this.color = color;
        }

        @Override
        public void setStyle(BarStyle style) {
            this.style = style;
        }

        @Override
        public void addPlayer(Player player) {
            if (players.add(player)) out.println(((ServerPlayer) player).name + " bossbar shown: " + title);
        }

        @Override
        public void removePlayer(Player player) {
            if (players.remove(player)) out.println(((ServerPlayer) player).name + " bossbar removed: " + title);
        }

        @Override
        public void removeAll() {
            new ArrayList<>(players).forEach(this::removePlayer);
        }
    }
}
