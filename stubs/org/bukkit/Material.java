// Stand-in for the Bukkit/Paper API, which no reachable registry serves (see README).
package org.bukkit;

public enum Material {
    BELL, GRAY_DYE, NETHER_STAR
}
