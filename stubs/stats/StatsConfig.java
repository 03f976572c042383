/*
 * Stand-in for the init configuration of the Meizu usage-stats SDK (vendor library that no
 * registry serves).
 */
package stats;

/**
 * How the stats reporter runs: enabled or not, with debug logging or not, in Flyme mode or not.
 */
public class StatsConfig {

    boolean enabled = true;

    boolean debug;

    boolean flyme;

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public void setDebug(boolean debug) {
        this.debug = debug;
    }

    public void setFlymeEnabled(boolean flyme) {
        this.flyme = flyme;
    }
}
