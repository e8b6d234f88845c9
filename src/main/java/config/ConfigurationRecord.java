/*
 * Stores hosts in insertion order so that connection code can pick one by index; port is a
 * separate public field.
 */
package config;

import android.util.Pair;

import java.util.Vector;

/**
 * A server list (host and port pairs, tried in order) and the point-of-sale port kept in the
 * Configuration table.
 */
public class ConfigurationRecord {

    public int port;
    public final Vector<Pair<String, Integer>> hosts = new Vector<>();

    public ConfigurationRecord() {
    }

    /**
     * kind is not used; every record has the same fields.
     */
    public ConfigurationRecord(int kind) {
        this();
    }

    /**
     * The port comes first, and the pair keeps the host first.
     */
    public void addHost(Integer port, String host) {
        // Entries are neither checked nor deduplicated, so a repeated server appears twice, in the
        // order it was added.
        hosts.add(new Pair<>(host, port));
    }
}
