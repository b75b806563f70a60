/*
 * Holds the list of app entries; it starts as an empty list, which setApps replaces.
 */
package it.hope.plugin;

import java.util.ArrayList;
import java.util.List;

public class UIConfiguration {

    /**
     * All of the application configuration.
     */
    protected List<App> apps;

    public UIConfiguration() {
        apps = new ArrayList<>();
    }

    public List<App> getApps() {
        return apps;
    }

    /**
     * Returns this so calls can be chained; a null argument is stored as it is.
     */
    public UIConfiguration setApps(final List<App> apps) {
        this.apps = apps;
        return this;
    }

}
