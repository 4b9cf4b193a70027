// Stand-in for the Bukkit/Paper API, which no reachable registry serves (see README).
package org.bukkit.event.inventory;

import org.bukkit.entity.HumanEntity;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryView;

public class InventoryClickEvent {
    private final InventoryView view;
    private final Inventory clicked;
    private final int slot;
    private final HumanEntity who;
    private boolean cancelled;

    /**
     * Unlike Bukkit, the clicked inventory is passed in rather than worked out from the view and
     * raw slot.
     */
    public InventoryClickEvent(InventoryView view, Inventory clicked, int slot, HumanEntity who) {
        this.view = view;
        this.clicked = clicked;
        this.slot = slot;
        this.who = who;
    }

    public Inventory getInventory() {
        return view.getTopInventory();
    }

    public InventoryView getView() {
        return view;
    }

    public Inventory getClickedInventory() {
        return clicked;
    }

    public int getSlot() {
        return slot;
    }

    public HumanEntity getWhoClicked() {
        return who;
    }

    public boolean isCancelled() {
        return cancelled;
    }

    public void setCancelled(boolean cancel) {
        cancelled = cancel;
    }
}
