/*
 * Turns values into bytes where each value is a one-byte type tag, a four-byte big-endian length
 * and a payload, so values can be compared as byte strings. All Java number types share one tag
 * and normalised decimal text: `Integer` 5, `Long` 5, `BigDecimal` 5.00 and `Double` 5.0 all
 * encode as "5". Compound values supply their own payload bytes, while ranges are built by
 * recursing into `append`. `encode` concatenates its arguments in order.
 */
package com.torneren.tdp.provisioner.core.encoding;

import com.torneren.tdp.dbmodel.types.ArrayValue;
import com.torneren.tdp.dbmodel.types.BitString;
import com.torneren.tdp.dbmodel.types.CatalogValue;
import com.torneren.tdp.dbmodel.types.CollectionValue;
import com.torneren.tdp.dbmodel.types.IntervalValue;
import com.torneren.tdp.dbmodel.types.IpAddress;
import com.torneren.tdp.dbmodel.types.RangeValue;
import com.torneren.tdp.dbmodel.types.RecordValue;
import com.torneren.tdp.dbmodel.types.SetValue;
import com.torneren.tdp.dbmodel.types.SpatialValue;
import com.torneren.tdp.dbmodel.types.TimeWithOffset;
import com.torneren.tdp.dbmodel.types.TopologyValue;
import com.torneren.tdp.dbmodel.types.VariantValue;
import com.torneren.tdp.dbmodel.types.VectorValue;

import java.io.ByteArrayOutputStream;
import java.math.BigDecimal;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.time.OffsetDateTime;
import java.time.ZoneOffset;
import java.util.UUID;

public final class CanonicalEncoding {
	public static final int VERSION = 1;

	/**
	 * The tag values are part of every encoding, so renumbering one changes the bytes produced for
	 * that kind.
	 */
	private static final byte NULL = 0;
	private static final byte BOOLEAN = 1;
	private static final byte NUMBER = 2;
	private static final byte TEXT = 3;
	private static final byte BINARY = 4;
	private static final byte DATE = 5;
	private static final byte TIME = 6;
	private static final byte TIMESTAMP = 7;
	private static final byte INSTANT = 8;
	private static final byte UUID_TAG = 9;
	private static final byte OTHER = 10;
	private static final byte DURATION = 11;
	private static final byte INTERVAL = 12;
	private static final byte BIT_STRING = 13;
	private static final byte IP_ADDRESS = 14;
	private static final byte TIME_TZ = 15;
	private static final byte VECTOR = 16;
	private static final byte RANGE = 17;
	private static final byte GEOMETRY = 18;
	private static final byte CATALOG = 19;
	private static final byte ARRAY = 20;
	private static final byte COLLECTION = 21;
	private static final byte RECORD = 22;
	private static final byte VARIANT = 23;
	private static final byte SET = 24;
	private static final byte TOPOLOGY = 25;

	private CanonicalEncoding() {
	}

	public static byte[] encode(Object... values) {
		// Only a starting size; the stream grows as needed, and no arguments give an empty array.
		var out = new ByteArrayOutputStream(16 * values.length + 8);
		for (var v : values) {
			append(out, v);
		}
		return out.toByteArray();
	}

	public static void append(ByteArrayOutputStream out, Object value) {
		// The explicit null case makes a null value write a NULL tag with an empty payload; a
		// pattern switch without one would throw.
		switch (value) {
			case null -> write(out, NULL, new byte[0]);
			case Boolean b -> write(out, BOOLEAN, new byte[]{(byte) (b ? 1 : 0)});
			case Long l -> write(out, NUMBER, ascii(Long.toString(l)));
			case Integer i -> write(out, NUMBER, ascii(Integer.toString(i)));
			case Short s -> write(out, NUMBER, ascii(Short.toString(s)));
			case BigInteger b -> write(out, NUMBER, ascii(b.toString()));
			case BigDecimal d -> write(out, NUMBER, ascii(decimal(d)));
			// A `Float` is widened to double before formatting.
			case Double d -> write(out, NUMBER, ascii(floating(d)));
			case Float f -> write(out, NUMBER, ascii(floating(f)));
			case String s -> write(out, TEXT, s.getBytes(StandardCharsets.UTF_8));
			case byte[] b -> write(out, BINARY, b);
			case BitString bits -> write(out, BIT_STRING, ascii(bits.digits()));
			case IpAddress ip -> write(out, IP_ADDRESS, ascii(ip.literal()));
			case LocalDate d -> write(out, DATE, ascii(d.toString()));
			case LocalTime t -> write(out, TIME, ascii(t.toString()));
			case TimeWithOffset t -> write(out, TIME_TZ, ascii(t.toString()));
			case VectorValue v -> write(out, VECTOR, v.encode());
			case RangeValue r -> write(out, RANGE, rangeKey(r));
			case SpatialValue g -> write(out, GEOMETRY, g.encode());
			case CatalogValue catalog -> write(out, CATALOG, catalog.bytes());
			case CollectionValue collection -> write(out, COLLECTION, collection.bytes());
			case RecordValue record -> write(out, RECORD, record.bytes());
			case VariantValue variant -> write(out, VARIANT, variant.bytes());
			case SetValue set -> write(out, SET, set.bytes());
			case TopologyValue topology -> write(out, TOPOLOGY, topology.bytes());
			case ArrayValue array -> write(out, ARRAY, array.bytes());
			case Duration d -> write(out, DURATION, ascii(d.toString()));
			// A finite interval is written as months/days/elapsed text, for example months 1 and
			// days 2 give "1/2/" followed by the elapsed value.
			case IntervalValue.Finite i -> write(out, INTERVAL,
					ascii(i.months() + "/" + i.days() + "/" + i.elapsed()));
			case IntervalValue.Infinity i -> write(out, INTERVAL, ascii(i.name()));
			case LocalDateTime t -> write(out, TIMESTAMP, ascii(t.toString()));
			// Converted to a UTC instant, so the same moment given with different offsets encodes
			// the same; a `LocalDateTime` keeps its own tag.
			case OffsetDateTime t -> write(out, INSTANT, ascii(t.withOffsetSameInstant(ZoneOffset.UTC).toInstant().toString()));
			case UUID u -> write(out, UUID_TAG, uuid(u));
			default -> write(out, OTHER, value.toString().getBytes(StandardCharsets.UTF_8));
		}
	}

	// Encodes the range spec followed by each span's lower and upper bound.
	private static byte[] rangeKey(RangeValue range) {
		// Built in its own stream so the whole range payload gets one length prefix in the outer
		// stream.
		var key = new ByteArrayOutputStream();
		append(key, range.spec().element().name());
		append(key, range.spec().multiple());
		append(key, range.spec().custom());
		for (var span : range.spans()) {
			appendRangeBound(key, span.lower());
			appendRangeBound(key, span.upper());
		}
		return key.toByteArray();
	}

	private static void appendRangeBound(ByteArrayOutputStream key, RangeValue.Bound bound) {
		// A missing bound writes only a NULL entry, while a present one writes its inclusive flag
		// then its value, so open and closed sides never share bytes.
		append(key, bound == null ? null : bound.inclusive());
		if (bound != null) {
			append(key, bound.value());
		}
	}

	/**
	 * Removes trailing zeros and resets a negative scale so plain text has no exponent: 1200.00
	 * strips to 1.2E+3 with scale -2, `setScale(0)` gives 1200, and the result is "1200". Any zero
	 * gives "0".
	 */
	public static String decimal(BigDecimal d) {
		var s = d.stripTrailingZeros();
		if (s.scale() < 0) {
			s = s.setScale(0);
		}
		return s.signum() == 0 ? "0" : s.toPlainString();
	}

	private static String floating(double d) {
		// NaN and the infinities keep Java's text, which no decimal produces.
		if (Double.isNaN(d) || Double.isInfinite(d)) {
			return Double.toString(d);
		}
		// Both positive and negative zero give "0", since -0.0 equals 0d.
		if (d == 0d) {
			return "0";
		}
		// Goes through the shortest double text, so 1e20 becomes "100000000000000000000".
		return decimal(new BigDecimal(Double.toString(d)));
	}

	private static byte[] ascii(String s) {
		return s.getBytes(StandardCharsets.US_ASCII);
	}

	/**
	 * Most significant byte first: the high 64 bits fill bytes 0 to 7, the low bits bytes 8 to 15.
	 */
	private static byte[] uuid(UUID u) {
		var b = new byte[16];
		var hi = u.getMostSignificantBits();
		var lo = u.getLeastSignificantBits();
		for (var i = 0; i < 8; i++) {
			b[i] = (byte) (hi >>> 56 - 8 * i);
			b[8 + i] = (byte) (lo >>> 56 - 8 * i);
		}
		return b;
	}

	// Writes the tag, a 4-byte big-endian length and the payload.
	private static void write(ByteArrayOutputStream out, byte tag, byte[] bytes) {
		out.write(tag);
		var n = bytes.length;
		// Each `write(int)` keeps only the lowest 8 bits, so these four calls emit the length from
		// the high byte down.
		out.write(n >>> 24);
		out.write(n >>> 16);
		out.write(n >>> 8);
		out.write(n);
		out.write(bytes, 0, n);
	}
}
