// Stand-in for the Bukkit/Paper API, which no reachable registry serves (see README).
package org.bukkit;

public enum Sound {
    BLOCK_NOTE_BLOCK_BELL, BLOCK_NOTE_BLOCK_PLING
}
