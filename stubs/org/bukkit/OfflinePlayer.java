// Stand-in for the Bukkit/Paper API, which no reachable registry serves (see README).
package org.bukkit;

import java.util.UUID;

public interface OfflinePlayer {
    boolean isOnline();

    UUID getUniqueId();
}
