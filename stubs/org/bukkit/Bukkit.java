// Stand-in for the Bukkit/Paper API, which no reachable registry serves (see README).
package org.bukkit;

import java.util.Collection;

import io.papermc.paper.threadedregions.scheduler.GlobalRegionScheduler;

import org.bukkit.boss.BarColor;
import org.bukkit.boss.BarFlag;
import org.bukkit.boss.BarStyle;
import org.bukkit.boss.BossBar;
import org.bukkit.entity.Player;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.plugin.PluginManager;
import org.bukkit.scheduler.BukkitScheduler;

/** Hands every call to the running StandInServer. */
public final class Bukkit {
    static StandInServer server;

    private Bukkit() {
    }

    public static PluginManager getPluginManager() {
        return server;
    }

    public static BukkitScheduler getScheduler() {
        return server;
    }

    public static GlobalRegionScheduler getGlobalRegionScheduler() {
        return server;
    }

    public static Collection<? extends Player> getOnlinePlayers() {
        return server.onlinePlayers();
    }

    /**
     * Flags are ignored, unlike Bukkit.
     */
    public static BossBar createBossBar(String title, BarColor color, BarStyle style, BarFlag... flags) {
        return server.new Bar(title, color, style);
    }

    public static Inventory createInventory(InventoryHolder owner, int size, String title) {
        return new StandInServer.Slots(owner, size, title);
    }

    /**
     * Paper gives the 1, 5 and 15 minute averages, but here all three repeat one last-20-tick
     * figure.
     */
    public static double[] getTPS() {
        double tps = server.tps();
        return new double[] {tps, tps, tps};
    }

    public static double getAverageTickTime() {
        return server.mspt();
    }
}
