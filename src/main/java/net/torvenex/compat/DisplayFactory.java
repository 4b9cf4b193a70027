package net.torvenex.compat;

/**
 * Factory that lazily detects which display implementation to use.
 * Detection is performed once on first call.
 */
public final class DisplayFactory {

    /**
     * Null means not yet probed; the result is cached so the class lookup runs at most once.
     */
    private static Boolean bossBarAvailable = null;

    private DisplayFactory() {}

    public static boolean supportsBossBar() {
        if (bossBarAvailable == null) {
            try {
                // Probes only for the class; servers whose API lacks BossBar get the action bar
                // fallback from create.
                Class.forName("org.bukkit.boss.BossBar");
                bossBarAvailable = true;
            } catch (ClassNotFoundException e) {
                bossBarAvailable = false;
            }
        }
        return bossBarAvailable;
    }

    /** Create the best available display implementation. */
    public static BarDisplay create() {
        if (supportsBossBar()) {
            return new BossBarDisplay();
        }
        return new ActionBarDisplay();
    }
}
