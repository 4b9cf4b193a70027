// Stand-in for the Bukkit/Paper API, which no reachable registry serves (see README).
package org.bukkit.inventory.meta;

import java.util.List;

public interface ItemMeta {
    void setDisplayName(String name);

    void setLore(List<String> lore);
}
