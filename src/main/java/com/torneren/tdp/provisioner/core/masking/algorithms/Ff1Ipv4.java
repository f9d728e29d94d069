/*
 * Masks a dotted IPv4 string in four steps. The string is parsed into a 32-bit value held in a
 * long, and the leading keepOctets octets are kept. The remaining bits are permuted with radix-2
 * FF1 over the domain [0, 2^bits - 1], and the result is printed back as four decimal octets. bind
 * validates keepOctets and fixes the cipher, tweak and domain once; the returned Masker does the
 * per-value work.
 */
package com.torneren.tdp.provisioner.core.masking.algorithms;

import com.torneren.tdp.data.generation.FormatFit;
import com.torneren.tdp.data.generation.SourceFit;
import com.torneren.tdp.dbmodel.types.ValueType;
import com.torneren.tdp.provisioner.core.masking.ColumnContext;
import com.torneren.tdp.provisioner.core.masking.Ff1;
import com.torneren.tdp.provisioner.core.masking.KeyDerivation;
import com.torneren.tdp.provisioner.core.masking.Masker;
import com.torneren.tdp.provisioner.core.masking.MaskingKey;
import com.torneren.tdp.provisioner.core.masking.Parameter;
import com.torneren.tdp.provisioner.core.masking.Params;
import com.torneren.tdp.provisioner.core.masking.Protection;

import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.util.EnumSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Pattern;

/**
 * Unique, keyed masking of a dotted IPv4 address with FF1 in radix 2: each bit
 * of the address is one FF1 numeral. The first keepOctets octets stay, the rest
 * are permuted together.
 */
public final class Ff1Ipv4 extends Base {

    public static final String CODE = "FF1_IPV4";

    /**
     * Matches exactly four octets from 0 to 255 without leading zeros: [1-9]?[0-9] accepts 0 to 99
     * but not 01.
     */
    private static final Pattern IPV4 = Pattern.compile(
            "(25[0-5]|2[0-4][0-9]|1[0-9]{2}|[1-9]?[0-9])(\\.(25[0-5]|2[0-4][0-9]|1[0-9]{2}|[1-9]?[0-9])){3}");

    @Override public String code() { return CODE; }

    @Override public int version() { return 1; }

    @Override public String title() { return "Encrypt IPv4 address"; }

    @Override
    public String summary() {
        return "Maps IPv4 addresses to valid addresses. Different addresses stay different, and some addresses may stay unchanged.";
    }

    @Override
    public String description() {
                return "Unique, keyed replacement of IPv4 addresses (a.b.c.d, no leading zeros) with FF1 (NIST SP 800-38G) in radix 2 "
                                + "over the address bits. The first keepOctets octets (0 to 3) stay. The output has no leading zeros and "
                                + "can use up to 15 characters. Some addresses may map to themselves. A value that is not an IPv4 address "
                                + "fails the run. NULL stays NULL.";
            }

    @Override public Set<ValueType> types() { return EnumSet.of(ValueType.TEXT); }
    @Override public boolean keyed() { return true; }
    @Override public boolean unique() { return true; }

    @Override public boolean formatPreserving() { return true; }

    @Override
    public List<FormatFit> formats() {
        return List.of(
                new FormatFit("ip_address", "IPV4",
                        SourceFit.exact(Map.of(), "Every address stays a valid IPv4 address")),
                FormatFit.mainType("ip_address", SourceFit.none("Only plain IPv4 addresses can be masked")),
                FormatFit.anyType(SourceFit.none("Only IPv4 addresses can be masked")));
    }

    @Override public Protection protection() { return Protection.ENCRYPTED; }

    @Override
    public List<Parameter> parameters() {
        return List.of(Parameter.integer("keepOctets", 0,
                "Leading octets that stay, from 0 to 3. The other octets may also stay unchanged."));
    }

    @Override
    public Masker bind(ColumnContext column, Map<String, Object> parameters, MaskingKey key) {
        Params p = new Params(this, parameters);
        requireKey(key);
        int keep = p.integer("keepOctets", 0);
        if (keep < 0 || keep > 3) {
            throw p.invalid("keepOctets must be between 0 and 3");
        }
        // Number of bits to permute: keepOctets 1 gives 24, and 0 gives all 32.
        int bits = 8 * (4 - keep);

                Ff1 ff1 = new Ff1(KeyDerivation.derive(key, purpose(), 32), 2);
                // keepOctets is part of the tweak, so each setting maps addresses differently.
                byte[] tweak = (key.name() + "|" + keep).getBytes(StandardCharsets.UTF_8);
                // The domain covers every value the permuted bits can take, so any result forms a
                // valid address tail.
                IntegerDomain domain =
                        IntegerDomain.of(
                                BigInteger.ZERO,
                                BigInteger.ONE.shiftLeft(bits).subtract(BigInteger.ONE));

                return (value, row) -> {
                    if (value == null) {
                        return null;
                    }
                    // Surrounding whitespace is stripped before matching, and the output does not
                    // keep it.
                    String s = ((String) value).strip();
                    if (!IPV4.matcher(s).matches()) {
                        throw notMaskable("a value is not an IPv4 address");
                    }
                    String[] parts = s.split("\\.");
                    // A long holds all 32 bits without the sign problem an int would have when the
                    // first octet is above 127.
                    long address = 0L;
                    for (String part : parts) {
                        address = (address << 8) | Integer.parseInt(part);
                    }
                    long kept = (address >>> bits) << bits;
                    long rest = address & ((1L << bits) - 1L);
                    long masked = kept | domain.permute(ff1, tweak,
                            java.math.BigInteger.valueOf(rest)).longValue();
                    // Each octet is printed as a plain int, so the output has no leading zeros.
                    String out = ((masked >>> 24) & 0xFF) + "." + ((masked >>> 16) & 0xFF) + "."
                            + ((masked >>> 8) & 0xFF) + "." + (masked & 0xFF);
                    return checked(out, column);
                };
            }
}
