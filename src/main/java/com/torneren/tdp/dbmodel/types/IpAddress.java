package com.torneren.tdp.dbmodel.types;

import java.util.Arrays;
import java.util.Locale;

/**
 * An IPv4 or IPv6 address with a prefix length, as PostgreSQL inet and cidr and MariaDB INET4 and
 * INET6 hold them. Text is parsed without any name lookup. The canonical text uses dotted quads for
 * IPv4 and RFC 5952 for IPv6 (lower case, the longest run of zero groups shortened to "::",
 * IPv4-mapped addresses as ::ffff:a.b.c.d), and a prefix only when it is shorter than the address.
 */
public final class IpAddress {

    /** How a column stores addresses. */
    public enum Storage {
        /** Any address with any prefix (inet). */
        ADDRESS,
        /** A network: no bits set after the prefix (cidr). */
        NETWORK,
        /** An IPv4 host address without prefix (INET4). */
        IPV4_HOST,
        /** An IPv6 host address without prefix (INET6). */
        IPV6_HOST
    }

    private final byte[] address;
    private final int prefix;

    private IpAddress(byte[] address, int prefix) {
        this.address = address;
        this.prefix = prefix;
    }

    /**
     * Parses "host" or "host/prefix". Throws IllegalArgumentException for anything else, a prefix
     * beyond the address width or an IPv6 zone included.
     */
    public static IpAddress parse(String text) {
        if (text == null || text.isEmpty()) {
            throw new IllegalArgumentException("An IP address needs text");
        }
        int slash = text.indexOf('/');
        String host = slash < 0 ? text : text.substring(0, slash);
        byte[] address = host.indexOf(':') >= 0 ? parseV6(host) : parseV4(host);
        if (address == null) {
            throw new IllegalArgumentException("Not an IP address: " + text);
        }
        int width = address.length * 8;
        int prefix = width;
        if (slash >= 0) {
            String digits = text.substring(slash + 1);
            if (digits.isEmpty() || digits.length() > 3 || !digits.chars().allMatch(c -> c >= '0' && c <= '9')) {
                throw new IllegalArgumentException("Not an IP prefix: " + text);
            }
            prefix = Integer.parseInt(digits);
            if (prefix > width) {
                throw new IllegalArgumentException("The prefix of " + text + " exceeds " + width + " bits");
            }
        }
        return new IpAddress(address, prefix);
    }

    private static byte[] parseV4(String host) {
        String[] parts = host.split("\\.", -1);
        if (parts.length != 4) {
            return null;
        }
        byte[] out = new byte[4];
        for (int i = 0; i < 4; i++) {
            String part = parts[i];
            if (part.isEmpty() || part.length() > 3 || !part.chars().allMatch(c -> c >= '0' && c <= '9')) {
                return null;
            }
            int value = Integer.parseInt(part);
            if (value > 255) {
                return null;
            }
            out[i] = (byte) value;
        }
        return out;
    }

    private static byte[] parseV6(String host) {
        int gap = host.indexOf("::");
        if (gap >= 0 && host.indexOf("::", gap + 1) >= 0) {
            return null;
        }
        String head = gap < 0 ? host : host.substring(0, gap);
        String tail = gap < 0 ? "" : host.substring(gap + 2);
        int[] front = groups(head, gap < 0);
        int[] back = groups(tail, true);
        if (front == null || back == null) {
            return null;
        }
        int total = front.length + back.length;
        if (gap < 0 ? total != 16 : total > 14) {
            return null;
        }
        byte[] out = new byte[16];
        for (int i = 0; i < front.length; i++) {
            out[i] = (byte) front[i];
        }
        for (int i = 0; i < back.length; i++) {
            out[16 - back.length + i] = (byte) back[i];
        }
        return out;
    }

    /** The bytes of colon-separated hex groups; the last group may be a dotted quad when allowed. */
    private static int[] groups(String text, boolean quadAllowed) {
        if (text.isEmpty()) {
            return new int[0];
        }
        String[] parts = text.split(":", -1);
        int[] out = new int[parts.length * 2 + 2];
        int n = 0;
        for (int i = 0; i < parts.length; i++) {
            String part = parts[i];
            if (i == parts.length - 1 && quadAllowed && part.indexOf('.') >= 0) {
                byte[] quad = parseV4(part);
                if (quad == null) {
                    return null;
                }
                for (byte b : quad) {
                    out[n++] = b & 0xff;
                }
                continue;
            }
            if (part.isEmpty() || part.length() > 4) {
                return null;
            }
            int value = 0;
            for (int k = 0; k < part.length(); k++) {
                int digit = Character.digit(part.charAt(k), 16);
                if (digit < 0) {
                    return null;
                }
                value = value * 16 + digit;
            }
            out[n++] = value >> 8;
            out[n++] = value & 0xff;
        }
        return Arrays.copyOf(out, n);
    }

    /** The canonical address text, with "/prefix" when the prefix is shorter than the address. */
    public String literal() {
        return prefix == address.length * 8 ? hostText() : hostText() + "/" + prefix;
    }

    /** The canonical text of the address alone, without prefix. */
    public String hostText() {
        if (address.length == 4) {
            return quad(0);
        }
        if (mapped()) {
            return "::ffff:" + quad(12);
        }
        int[] groups = new int[8];
        for (int i = 0; i < 8; i++) {
            groups[i] = (address[2 * i] & 0xff) << 8 | address[2 * i + 1] & 0xff;
        }
        // RFC 5952: only the first longest run of at least two zero groups becomes "::".
        int bestStart = -1;
        int bestLength = 1;
        for (int i = 0; i < 8; ) {
            if (groups[i] != 0) {
                i++;
                continue;
            }
            int j = i;
            while (j < 8 && groups[j] == 0) {
                j++;
            }
            if (j - i > bestLength) {
                bestStart = i;
                bestLength = j - i;
            }
            i = j;
        }
        StringBuilder out = new StringBuilder();
        for (int i = 0; i < 8; i++) {
            if (i == bestStart) {
                out.append("::");
                i += bestLength - 1;
                continue;
            }
            if (out.length() > 0 && out.charAt(out.length() - 1) != ':') {
                out.append(':');
            }
            out.append(Integer.toHexString(groups[i]));
        }
        return out.toString().toLowerCase(Locale.ROOT);
    }

    private boolean mapped() {
        for (int i = 0; i < 10; i++) {
            if (address[i] != 0) {
                return false;
            }
        }
        return address[10] == (byte) 0xff && address[11] == (byte) 0xff;
    }

    private String quad(int from) {
        return (address[from] & 0xff) + "." + (address[from + 1] & 0xff) + "." + (address[from + 2] & 0xff) + "."
                + (address[from + 3] & 0xff);
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof IpAddress ip && prefix == ip.prefix && Arrays.equals(address, ip.address);
    }

    @Override
    public int hashCode() {
        return 31 * Arrays.hashCode(address) + prefix;
    }

    @Override
    public String toString() {
        return literal();
    }
}
