/*
 * Stand-in for the OpenVPN engine's config parser: reads the directives and inline <tag> blocks
 * of a config and makes a profile of its remote.
 */
package de.blinkt.openvpn.core;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.Reader;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

import de.blinkt.openvpn.VpnProfile;

/**
 * Keeps each directive's words and each inline block by name, then builds a profile from the
 * remote's host, port and protocol; unlike the OpenVPN engine, a repeated directive such as a
 * second remote replaces the first, and quoted words are split at spaces.
 */
public class ConfigParser {

    public static class ConfigParseException extends Exception {
        public ConfigParseException(String message) {
            super(message);
        }
    }

    private final HashMap<String, List<String>> options = new HashMap<>();

    public void parseConfig(Reader reader) throws IOException, ConfigParseException {
        BufferedReader in = new BufferedReader(reader);
        String line;
        while ((line = in.readLine()) != null) {
            line = line.trim();
            if (line.isEmpty() || line.startsWith("#") || line.startsWith(";")) {
                continue;
            }
            if (line.startsWith("<") && line.endsWith(">")) {
                String tag = line.substring(1, line.length() - 1);
                StringBuilder block = new StringBuilder();
                while (!(line = readBlockLine(in, tag)).equals("</" + tag + ">")) {
                    block.append(line).append('\n');
                }
                options.put(tag, Arrays.asList(block.toString()));
            } else {
                List<String> words = Arrays.asList(line.split("\\s+"));
                options.put(words.get(0), words.subList(1, words.size()));
            }
        }
    }

    private static String readBlockLine(BufferedReader in, String tag) throws IOException, ConfigParseException {
        String line = in.readLine();
        if (line == null) {
            throw new ConfigParseException("No closing tag for <" + tag + ">");
        }
        return line.trim();
    }

    /** The profile of the parsed config. */
    public VpnProfile convertProfile() throws ConfigParseException {
        List<String> remote = options.get("remote");
        if (remote == null || remote.isEmpty()) {
            throw new ConfigParseException("The config has no remote");
        }
        VpnProfile profile = new VpnProfile();
        profile.host = remote.get(0);
        profile.port = remote.size() > 1 ? remote.get(1) : option("port", "1194");
        profile.protocol = remote.size() > 2 ? remote.get(2) : option("proto", "udp");
        return profile;
    }

    private String option(String name, String fallback) {
        List<String> values = options.get(name);
        return values == null || values.isEmpty() ? fallback : values.get(0);
    }
}
