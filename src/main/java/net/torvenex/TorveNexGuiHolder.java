package net.torvenex;

import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;

/** Marks the settings GUI, so clicks in it are recognized by holder rather than by title. */
public class TorveNexGuiHolder implements InventoryHolder {

    private Inventory inventory;

    /**
     * Must be given the created inventory; until then getInventory returns null.
     */
    public void setInventory(Inventory inventory) {
        this.inventory = inventory;
    }

    @Override
    public Inventory getInventory() {
        return inventory;
    }
}
