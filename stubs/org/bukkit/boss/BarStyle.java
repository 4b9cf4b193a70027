// Stand-in for the Bukkit/Paper API, which no reachable registry serves (see README).
package org.bukkit.boss;

public enum BarStyle {
    SOLID, SEGMENTED_6, SEGMENTED_10, SEGMENTED_12, SEGMENTED_20
}
