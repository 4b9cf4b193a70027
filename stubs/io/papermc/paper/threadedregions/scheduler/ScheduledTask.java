// Stand-in for the Bukkit/Paper API, which no reachable registry serves (see README).
package io.papermc.paper.threadedregions.scheduler;

public interface ScheduledTask {
}
