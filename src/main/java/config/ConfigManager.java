/*
 * Parses the server setting into a ConfigurationRecord and keeps one shared ConfigManager.
 * getInstance rebuilds that instance whenever the sube.servers value differs from the string it
 * was built from.
 */
package config;

/**
 * Holds the card server list that every transaction tries in order. The list is a setting: the
 * system property sube.servers, as host:port entries separated by commas, read whenever it
 * changes; without it the default below is used.
 */
public final class ConfigManager {

    public static final String SERVERS_PROPERTY = "sube.servers";
    public static final String DEFAULT_SERVERS = "203.0.113.10:18402";

    private static ConfigManager instance;

    /**
     * The current ConfigurationRecord.
     */
    public Object current;
    private final String servers;

    private ConfigManager(String servers) {
        this.servers = servers;
        ConfigurationRecord record = new ConfigurationRecord();
        for (String entry : servers.split(",")) {
            entry = entry.trim();
            // The split is at the last colon, so "h:18402" gives host "h" and port 18402. Entries
            // with no colon, or with a colon only at the start, are skipped. A non-numeric port
            // makes Integer.valueOf throw out of getInstance.
            int colon = entry.lastIndexOf(':');
            if (colon > 0) {
                record.addHost(Integer.valueOf(entry.substring(colon + 1).trim()), entry.substring(0, colon));
            }
        }
        current = record;
    }

    public static synchronized ConfigManager getInstance() {
        String servers = System.getProperty(SERVERS_PROPERTY, DEFAULT_SERVERS);
        // Because the stored string is compared, a changed property yields a new instance and
        // record on the next call. Callers already holding the old one keep its list.
        if (instance == null || !instance.servers.equals(servers)) {
            instance = new ConfigManager(servers);
        }
        return instance;
    }
}
