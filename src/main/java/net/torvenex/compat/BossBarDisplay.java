/*
 * Keeps one Bukkit boss bar per player UUID, created on the first show and reused after that. hide
 * detaches the player but keeps the bar in the map, so a later show re-attaches the same bar;
 * hideAll detaches all viewers and empties the map, so later shows create new bars.
 */
package net.torvenex.compat;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.Bukkit;
import org.bukkit.boss.BarColor;
import org.bukkit.boss.BarStyle;
import org.bukkit.boss.BossBar;
import org.bukkit.entity.Player;

/**
 * Full BossBar implementation.
 * Wraps the {@link org.bukkit.boss.BossBar} API.
 */
public class BossBarDisplay implements BarDisplay {

    // Concurrent, as on Folia players' commands and the bar task run on different threads.
    private final Map<UUID, BossBar> bars = new ConcurrentHashMap<>();

    @Override
    public void show(Player player) {
        BossBar existing = bars.get(player.getUniqueId());
        if (existing != null) {
            existing.addPlayer(player);
            return;
        }
        // The Loading title, green colour and solid style last only until the first update.
        BossBar bar = Bukkit.createBossBar("Loading...", BarColor.GREEN, BarStyle.SOLID);
        bar.addPlayer(player);
        bars.put(player.getUniqueId(), bar);
    }

    @Override
    public void update(Player player, String title, double progress, String color, String style) {
        BossBar bar = bars.get(player.getUniqueId());
        // Players never shown have no bar, so update does nothing for them.
        if (bar == null) return;
        bar.setTitle(title);
        // Bukkit rejects progress outside 0.0 to 1.0, hence the clamp.
        bar.setProgress(Math.max(0.0, Math.min(1.0, progress)));
        try {
            // valueOf needs the exact enum name, so "red" or an unknown colour becomes WHITE, and
            // an unknown style becomes SOLID.
            bar.setColor(BarColor.valueOf(color));
        } catch (IllegalArgumentException ignored) {
            bar.setColor(BarColor.WHITE);
        }
        try {
            bar.setStyle(BarStyle.valueOf(style));
        } catch (IllegalArgumentException ignored) {
            bar.setStyle(BarStyle.SOLID);
        }
    }

    @Override
    public void hide(Player player) {
        BossBar bar = bars.get(player.getUniqueId());
        if (bar != null) bar.removePlayer(player);
    }

    @Override
    public void hideAll() {
        bars.values().forEach(BossBar::removeAll);
        bars.clear();
    }
}
