// Stand-in for the Bukkit/Paper API, which no reachable registry serves (see README).
package org.bukkit.inventory;

public interface InventoryHolder {
    Inventory getInventory();
}
