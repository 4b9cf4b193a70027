// Stand-in for the Bukkit/Paper API, which no reachable registry serves (see README).
package org.bukkit.inventory;

import java.util.List;

import org.bukkit.Material;
import org.bukkit.inventory.meta.ItemMeta;

public class ItemStack {
    private final Material type;
    private Meta meta = new Meta();

    public ItemStack(Material type) {
        this.type = type;
    }

    /** A copy: changes show only once it is handed back to setItemMeta. */
    public ItemMeta getItemMeta() {
        Meta copy = new Meta();
        copy.setDisplayName(meta.name);
        copy.setLore(meta.lore);
        return copy;
    }

    public boolean setItemMeta(ItemMeta meta) {
        // Stores the given object itself, unlike Bukkit, which keeps a copy.
        this.meta = (Meta) meta;
        return true;
    }

    @Override
    public String toString() {
        return type + " \"" + meta.name + "\" lore: " + String.join(" | ", meta.lore);
    }

    private static final class Meta implements ItemMeta {
        private String name = "";
        private List<String> lore = List.of();

        @Override
        public void setDisplayName(String name) {
            this.name = name;
        }

        @Override
        public void setLore(List<String> lore) {
            this.lore = lore;
        }
    }
}
