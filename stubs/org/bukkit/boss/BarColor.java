// Stand-in for the Bukkit/Paper API, which no reachable registry serves (see README).
package org.bukkit.boss;

public enum BarColor {
    PINK, BLUE, RED, GREEN, YELLOW, PURPLE, WHITE
}
