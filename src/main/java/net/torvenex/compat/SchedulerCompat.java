package net.torvenex.compat;

import org.bukkit.Bukkit;
import org.bukkit.plugin.Plugin;

/**
 * Runs repeating tasks on Folia's global region scheduler where Folia is detected, else on the
 * Bukkit scheduler. Detection is performed once on first call.
 */
public final class SchedulerCompat {

    /**
     * Null means not yet probed; the result is cached so the class lookup runs at most once.
     */
    private static Boolean folia = null;

    private SchedulerCompat() {}

    public static boolean isFolia() {
        // Concurrent first calls may each probe the class, and both store the same answer.
        if (folia == null) {
            try {
                Class.forName("io.papermc.paper.threadedregions.RegionizedServer");
                folia = true;
            } catch (ClassNotFoundException e) {
                folia = false;
            }
        }
        return folia;
    }

    /** Runs the task every period ticks, the first time after delay ticks. */
    public static void scheduleRepeating(Plugin plugin, Runnable task, long delay, long period) {
        if (isFolia()) {
            // Folia refuses the Bukkit scheduler, so its global region scheduler runs the task;
            // the ScheduledTask it passes is dropped.
            Bukkit.getGlobalRegionScheduler().runAtFixedRate(plugin, scheduled -> task.run(), delay, period);
        } else {
            Bukkit.getScheduler().runTaskTimer(plugin, task, delay, period);
        }
    }
}
