/*
 * Turns connector values into tagged bytes and back. write picks a branch by the value's runtime
 * class, writes its tag byte, then writes the value's fields through the helpers below; values
 * nested inside containers go back through write, so their own tags are written too. read takes
 * the tag, rebuilds the value field by field in the same order, and calls itself for nested
 * values. count checks every list length against the bytes still available before anything is
 * allocated, and typed checks the class of each nested value. bytes() wraps write for a single
 * value held in memory. Any change to one side of a tag's layout needs the same change on the
 * other side, or every later field is misread.
 */
package com.torneren.tdp.dbmodel.types;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.math.BigDecimal;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.time.OffsetDateTime;
import java.time.ZoneOffset;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;

/**
 * A binary, self-describing serialization of every value class connectors read: a one-byte tag,
 * then the value's fields. Reading gives back an equal value of the same class (a BigDecimal keeps
 * its scale, a double its exact bits, a timestamp its own offset), so swapped values are written
 * unchanged. The encoding of a value depends only on the value, so equal values encode to
 * identical bytes, which the value classes use as their canonical bytes.
 */
public final class ValueCodec {

    /**
     * Tag numbers are the first byte of each encoding. They are written with writeByte and read
     * with readUnsignedByte, so they must stay within 0 to 255 and be distinct. Renumbering a tag
     * makes bytes encoded with the old number decode as another class.
     */
    private static final int NULL = 0;
    private static final int BOOLEAN = 1;
    private static final int LONG = 2;
    private static final int INT = 3;
    private static final int SHORT = 4;
    private static final int BIG_INTEGER = 5;
    private static final int BIG_DECIMAL = 6;
    private static final int DOUBLE = 7;
    private static final int FLOAT = 8;
    private static final int STRING = 9;
    private static final int BYTES = 10;
    private static final int BIT_STRING = 11;
    private static final int DATE = 12;
    private static final int TIME = 13;
    private static final int TIME_TZ = 14;
    private static final int TIMESTAMP = 15;
    private static final int TIMESTAMP_TZ = 16;
    private static final int DURATION = 17;
    private static final int INTERVAL = 18;
    private static final int INTERVAL_INFINITY = 19;
    private static final int UUID_TAG = 20;
    private static final int IP_ADDRESS = 21;
    private static final int SET = 22;
    private static final int VECTOR = 23;
    private static final int RANGE = 24;
    private static final int RANGE_SPECIAL = 25;
    private static final int GEOMETRY = 26;
    private static final int PLANAR = 27;
    private static final int SDO = 28;
    private static final int TOPOLOGY = 29;
    private static final int IDENTIFIER = 30;
    private static final int TUPLE_ADDRESS = 31;
    private static final int LOG_POSITION = 32;
    private static final int SNAPSHOT = 33;
    private static final int NAMED_REFERENCE = 34;
    private static final int UNRESOLVED_REFERENCE = 35;
    private static final int EXTERNAL_FILE = 36;
    private static final int ROW_ADDRESS = 37;
    private static final int URI = 38;
    private static final int OBJECT_REFERENCE = 39;
    private static final int ARRAY = 40;
    private static final int COLLECTION = 41;
    private static final int RECORD = 42;
    private static final int VARIANT = 43;

    /**
     * Only static methods; no instances.
     */
    private ValueCodec() {
    }

    /** Writes a byte array as its length and its bytes. */
    public static void binary(DataOutputStream out, byte[] bytes) throws IOException {
        // DataOutputStream writes the length as a 4-byte big-endian int, so an array of 3 bytes
        // takes 7 bytes in all.
        out.writeInt(bytes.length);
        out.write(bytes);
    }

    /** Reads a byte array written by binary(out, bytes). */
    public static byte[] binary(DataInputStream in) throws IOException {
        int length = in.readInt();
        // A negative length is refused here, before readNBytes, so corrupt input gives an
        // IOException rather than an argument error.
        if (length < 0) {
            throw new IOException("Invalid value encoding: negative length");
        }
        // readNBytes returns fewer bytes when the stream ends early, so a short result means
        // truncated input.
        byte[] bytes = in.readNBytes(length);
        if (bytes.length != length) {
            throw new EOFException("Truncated value encoding");
        }
        return bytes;
    }

    /** The encoding of one value as a byte array. */
    static byte[] bytes(Object value) {
        var bytes = new ByteArrayOutputStream();
        // Closing the DataOutputStream flushes it before toByteArray runs. ByteArrayOutputStream
        // raises no IOException itself; the wrapping only satisfies write's signature. An
        // IllegalArgumentException for a value class with no encoding passes through unchanged.
        try (var out = new DataOutputStream(bytes)) {
            write(out, value);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        return bytes.toByteArray();
    }

    /** Writes one value. Throws IllegalArgumentException for a class it has no encoding for. */
    public static void write(DataOutputStream out, Object value) throws IOException {
        // Pattern switch on the runtime class. The case null branch matches null explicitly, so
        // the switch does not throw NullPointerException and null encodes as the single NULL tag
        // byte.
        switch (value) {
            case null -> out.writeByte(NULL);
            case Boolean b -> {
                out.writeByte(BOOLEAN);
                out.writeBoolean(b);
            }
            case Long l -> {
                out.writeByte(LONG);
                out.writeLong(l);
            }
            case Integer i -> {
                out.writeByte(INT);
                out.writeInt(i);
            }
            case Short s -> {
                out.writeByte(SHORT);
                out.writeShort(s);
            }
            case BigInteger i -> {
                out.writeByte(BIG_INTEGER);
                // toByteArray gives minimal two's-complement bytes, at least one byte long; zero
                // is the single byte 0. This is why reading refuses an empty integer.
                binary(out, i.toByteArray());
            }
            case BigDecimal d -> {
                out.writeByte(BIG_DECIMAL);
                // The scale is kept apart from the unscaled digits, so 1.50 (150, scale 2) and 1.5
                // (15, scale 1) encode differently and each reads back with its own scale.
                out.writeInt(d.scale());
                binary(out, d.unscaledValue().toByteArray());
            }
            case Double d -> {
                out.writeByte(DOUBLE);
                // Raw bits keep -0.0 apart from 0.0 and keep each NaN's payload, where
                // doubleToLongBits would fold every NaN into one.
                out.writeLong(Double.doubleToRawLongBits(d));
            }
            case Float f -> {
                out.writeByte(FLOAT);
                out.writeInt(Float.floatToRawIntBits(f));
            }
            case String s -> {
                out.writeByte(STRING);
                // Strings use an int length and plain UTF-8 bytes, not writeUTF. writeUTF is
                // limited to 65535 bytes and uses modified UTF-8; it is used only for short enum
                // names.
                text(out, s);
            }
            case byte[] b -> {
                out.writeByte(BYTES);
                binary(out, b);
            }
            case BitString bits -> {
                out.writeByte(BIT_STRING);
                text(out, bits.digits());
            }
            case LocalDate d -> {
                out.writeByte(DATE);
                // Days since 1970-01-01, so 1970-01-02 is written as 1.
                out.writeLong(d.toEpochDay());
            }
            case LocalTime t -> {
                out.writeByte(TIME);
                // Nanoseconds since midnight, so 00:00:01 is written as 1_000_000_000.
                out.writeLong(t.toNanoOfDay());
            }
            case TimeWithOffset t -> {
                out.writeByte(TIME_TZ);
                out.writeLong(t.nanosOfDay());
                // The offset is written in seconds, so +02:00 is written as 7200.
                out.writeInt(t.offset().getTotalSeconds());
            }
            case LocalDateTime t -> {
                out.writeByte(TIMESTAMP);
                out.writeLong(t.toLocalDate().toEpochDay());
                out.writeLong(t.toLocalTime().toNanoOfDay());
            }
            case OffsetDateTime t -> {
                out.writeByte(TIMESTAMP_TZ);
                // Local date, local time and offset are written separately rather than as an
                // instant. The same instant at +00:00 and at +02:00 therefore encodes differently,
                // and each reads back with its own offset.
                out.writeLong(t.toLocalDate().toEpochDay());
                out.writeLong(t.toLocalTime().toNanoOfDay());
                out.writeInt(t.getOffset().getTotalSeconds());
            }
            case Duration d -> {
                out.writeByte(DURATION);
                // Written as seconds plus a nano part that is always between 0 and 999_999_999.
                // For example, minus one millisecond is seconds -1, nano 999_000_000.
                duration(out, d);
            }
            case IntervalValue.Finite i -> {
                out.writeByte(INTERVAL);
                // Months as a long and days as an int, then the remaining time as a duration.
                out.writeLong(i.months());
                out.writeInt(i.days());
                duration(out, i.elapsed());
            }
            case IntervalValue.Infinity i -> {
                out.writeByte(INTERVAL_INFINITY);
                // Enum constants are written by name and read back with valueOf, so renaming a
                // constant makes existing encodings unreadable.
                out.writeUTF(i.name());
            }
            case UUID u -> {
                out.writeByte(UUID_TAG);
                out.writeLong(u.getMostSignificantBits());
                out.writeLong(u.getLeastSignificantBits());
            }
            case IpAddress ip -> {
                out.writeByte(IP_ADDRESS);
                // Only the literal text is stored; reading parses it again with IpAddress.parse.
                text(out, ip.literal());
            }
            case SetValue set -> {
                out.writeByte(SET);
                strings(out, set.labels());
            }
            case VectorValue v -> {
                out.writeByte(VECTOR);
                out.writeUTF(v.format().name());
                out.writeInt(v.dimensions());
                int[] indices = v.indices();
                // -1 marks absent indices, which keeps null apart from an empty array (count 0).
                // The index values follow, then the element bytes.
                out.writeInt(indices == null ? -1 : indices.length);
                if (indices != null) {
                    for (int index : indices) {
                        out.writeInt(index);
                    }
                }
                binary(out, v.elements());
            }
            case RangeValue r -> {
                out.writeByte(RANGE);
                // The spec's three fields come first, then the span count, then each span's lower
                // and upper bound. Each bound carries its own presence flag, so an unbounded side
                // is kept.
                out.writeUTF(r.spec().element().name());
                out.writeBoolean(r.spec().multiple());
                out.writeBoolean(r.spec().custom());
                out.writeInt(r.spans().size());
                for (RangeValue.Span span : r.spans()) {
                    bound(out, span.lower());
                    bound(out, span.upper());
                }
            }
            case RangeValue.Special s -> {
                out.writeByte(RANGE_SPECIAL);
                out.writeUTF(s.name());
            }
            case GeometryValue g -> {
                out.writeByte(GEOMETRY);
                GeometryValue.Reference reference = g.reference();
                // name writes an empty string for a null registry, and reading turns an empty
                // string back into null. An enum name is never empty, so the two cannot be
                // confused.
                name(out, reference.registry());
                out.writeLong(reference.srid());
                // The definition goes through write as a nested value, so null is kept; reading
                // requires a String or null.
                write(out, reference.definition());
                binary(out, g.wkb());
            }
            case PlanarGeometry p -> {
                out.writeByte(PLANAR);
                out.writeUTF(p.shape().name());
                out.writeBoolean(p.closed());
                long[] components = p.components();
                // Component count, then each component as 8 bytes.
                out.writeInt(components.length);
                for (long component : components) {
                    out.writeLong(component);
                }
            }
            case SdoGeometry s -> {
                out.writeByte(SDO);
                // The same sdo helper reads and writes the layout, so both sides stay in step.
                sdo(out, s);
            }
            case TopologyValue t -> {
                out.writeByte(TOPOLOGY);
                TopologyValue.Reference reference = t.reference();
                // The four reference fields go out as a list of nested values, so any of them may
                // be null; Arrays.asList accepts nulls. Reading requires exactly four entries,
                // each a BigDecimal or null.
                values(out, Arrays.asList(reference.geometryType(), reference.id(), reference.layerId(),
                        reference.topologyId()));
                TopologyValue.Layer layer = t.layer();
                // A presence flag comes before the optional layer, and reading rebuilds the
                // layer's fields in this order: topology, table, column, geometry type, level,
                // tolerance.
                out.writeBoolean(layer != null);
                if (layer != null) {
                    qualified(out, layer.topology());
                    qualified(out, layer.table());
                    write(out, layer.column());
                    write(out, layer.geometryType());
                    out.writeInt(layer.level());
                    write(out, layer.tolerance());
                }
                TopologyValue.Feature feature = t.feature();
                // The optional feature has a presence flag, then its geometry as a nested value,
                // then counted id/type pairs for elements and counted layerId/id pairs for
                // children.
                out.writeBoolean(feature != null);
                if (feature != null) {
                    write(out, feature.geometry());
                    out.writeInt(feature.elements().size());
                    for (TopologyValue.Element element : feature.elements()) {
                        write(out, element.id());
                        write(out, element.type());
                    }
                    out.writeInt(feature.children().size());
                    for (TopologyValue.Child child : feature.children()) {
                        write(out, child.layerId());
                        write(out, child.id());
                    }
                }
            }
            case CatalogValue.Identifier i -> {
                out.writeByte(IDENTIFIER);
                out.writeUTF(i.type().name());
                // The identifier value is nested; reading accepts only a BigInteger or null.
                write(out, i.value());
            }
            case CatalogValue.TupleAddress a -> {
                out.writeByte(TUPLE_ADDRESS);
                // The block is written as 8 bytes, the position as 4.
                out.writeLong(a.block());
                out.writeInt(a.position());
            }
            case CatalogValue.LogPosition p -> {
                out.writeByte(LOG_POSITION);
                write(out, p.offset());
            }
            case CatalogValue.Snapshot s -> {
                out.writeByte(SNAPSHOT);
                out.writeUTF(s.type().name());
                write(out, s.lower());
                write(out, s.upper());
                // The active ids are copied into a list so values can write them; they go out in
                // the iteration order of s.active().
                values(out, new ArrayList<>(s.active()));
            }
            case CatalogReference.Named n -> {
                out.writeByte(NAMED_REFERENCE);
                out.writeUTF(n.type().name());
                text(out, n.objectKind());
                // The name and argument lists are written as counted UTF-8 strings.
                strings(out, n.names());
                strings(out, n.arguments());
            }
            case CatalogReference.Unresolved u -> {
                out.writeByte(UNRESOLVED_REFERENCE);
                out.writeUTF(u.type().name());
                // A reference that is not resolved keeps only its type and the numeric oid.
                out.writeLong(u.oid());
            }
            case CatalogLocator.ExternalFile f -> {
                out.writeByte(EXTERNAL_FILE);
                // The directory and the file name are two length-prefixed strings.
                text(out, f.directory());
                text(out, f.name());
            }
            case CatalogLocator.RowAddress a -> {
                out.writeByte(ROW_ADDRESS);
                out.writeUTF(a.type().name());
                // The type is written by name and the address as text.
                text(out, a.address());
            }
            case CatalogLocator.Uri u -> {
                out.writeByte(URI);
                out.writeUTF(u.type().name());
                // url and spare are nested values; reading requires a String and a byte[]
                // respectively, each possibly null.
                write(out, u.url());
                write(out, u.spare());
            }
            case CatalogObjectReference r -> {
                out.writeByte(OBJECT_REFERENCE);
                // Both qualified names carry presence flags. Each key part is written as column
                // text, then type name, then a nested value of any encodable class.
                qualified(out, r.objectType());
                qualified(out, r.table());
                out.writeInt(r.key().size());
                for (CatalogObjectReference.KeyPart part : r.key()) {
                    text(out, part.column());
                    out.writeUTF(part.type().name());
                    write(out, part.value());
                }
            }
            case ArrayValue a -> {
                out.writeByte(ARRAY);
                out.writeUTF(a.element().name());
                // Rank, then a lower bound and length for each dimension, then all elements in one
                // flat list of nested values.
                out.writeInt(a.dimensions().size());
                for (ArrayValue.Dimension dimension : a.dimensions()) {
                    out.writeInt(dimension.lowerBound());
                    out.writeInt(dimension.length());
                }
                values(out, a.elements());
            }
            case CollectionValue c -> {
                out.writeByte(COLLECTION);
                // The form and element kind are written by name before the elements.
                out.writeUTF(c.form().name());
                out.writeUTF(c.element().name());
                values(out, c.elements());
            }
            case RecordValue r -> {
                out.writeByte(RECORD);
                // Field count, then each field's name, type name and nested value.
                out.writeInt(r.fields().size());
                for (RecordValue.Field field : r.fields()) {
                    text(out, field.name());
                    out.writeUTF(field.type().name());
                    write(out, field.value());
                }
            }
            case VariantValue v -> {
                out.writeByte(VARIANT);
                // The type name and dataset flag come before the nested value list.
                out.writeUTF(v.type().name());
                out.writeBoolean(v.dataset());
                values(out, v.values());
            }
            // Unknown classes give IllegalArgumentException, not IOException. When this happens
            // inside a container, part of the container has already been written to out.
            default -> throw new IllegalArgumentException("No value encoding for " + value.getClass().getName());
        }
    }

    /** Reads one value written by write(). Malformed input gives an IOException. */
    public static Object read(DataInputStream in) throws IOException {
        // The tag is read unsigned, so it falls in 0 to 255. A stream that has already ended gives
        // EOFException here.
        int tag = in.readUnsignedByte();
        try {
            return switch (tag) {
                case NULL -> null;
                case BOOLEAN -> in.readBoolean();
                case LONG -> in.readLong();
                case INT -> in.readInt();
                case SHORT -> in.readShort();
                case BIG_INTEGER -> integer(in);
                case BIG_DECIMAL -> {
                    int scale = in.readInt();
                    // Scale first, then the unscaled integer. For scale 2 and bytes 0x00 0x96, the
                    // result is 150 with scale 2, which is 1.50; the 0x00 is needed because 0x96
                    // alone has its sign bit set and would be negative.
                    yield new BigDecimal(integer(in), scale);
                }
                case DOUBLE -> Double.longBitsToDouble(in.readLong());
                case FLOAT -> Float.intBitsToFloat(in.readInt());
                case STRING -> text(in);
                case BYTES -> binary(in);
                case BIT_STRING -> new BitString(text(in));
                case DATE -> LocalDate.ofEpochDay(in.readLong());
                case TIME -> LocalTime.ofNanoOfDay(in.readLong());
                // Java evaluates arguments left to right, so the nanos are read before the offset,
                // matching the write order. Every constructor call in this switch that reads
                // several fields relies on this.
                case TIME_TZ -> new TimeWithOffset(in.readLong(), ZoneOffset.ofTotalSeconds(in.readInt()));
                case TIMESTAMP -> LocalDateTime.of(LocalDate.ofEpochDay(in.readLong()),
                        LocalTime.ofNanoOfDay(in.readLong()));
                // Out-of-range days, nanos or offsets make the java.time factories throw
                // DateTimeException; the catch below turns it into an IOException.
                case TIMESTAMP_TZ -> OffsetDateTime.of(LocalDate.ofEpochDay(in.readLong()),
                        LocalTime.ofNanoOfDay(in.readLong()), ZoneOffset.ofTotalSeconds(in.readInt()));
                case DURATION -> duration(in);
                case INTERVAL -> new IntervalValue.Finite(in.readLong(), in.readInt(), duration(in));
                // valueOf rejects an unknown name with IllegalArgumentException, which is also
                // turned into an IOException.
                case INTERVAL_INFINITY -> IntervalValue.Infinity.valueOf(in.readUTF());
                case UUID_TAG -> new UUID(in.readLong(), in.readLong());
                case IP_ADDRESS -> IpAddress.parse(text(in));
                case SET -> new SetValue(strings(in));
                case VECTOR -> {
                    VectorValue.Format format = VectorValue.Format.valueOf(in.readUTF());
                    int dimensions = in.readInt();
                    int count = in.readInt();
                    int[] indices = null;
                    // -1 is the marker for absent indices. Any other negative is refused by count,
                    // which also checks that 4 bytes per index remain.
                    if (count != -1) {
                        indices = new int[count(in, count, Integer.BYTES)];
                        for (int i = 0; i < count; i++) {
                            indices[i] = in.readInt();
                        }
                    }
                    yield new VectorValue(format, dimensions, indices, binary(in));
                }
                case RANGE -> {
                    RangeSpec spec = new RangeSpec(RangeSpec.Element.valueOf(in.readUTF()), in.readBoolean(),
                            in.readBoolean());
                    // Each span holds at least its two bound presence flags, so 2 bytes per span
                    // is the minimum used for the check.
                    int count = count(in, in.readInt(), 2);
                    List<RangeValue.Span> spans = new ArrayList<>(count);
                    for (int i = 0; i < count; i++) {
                        spans.add(new RangeValue.Span(bound(in), bound(in)));
                    }
                    yield new RangeValue(spec, spans);
                }
                case RANGE_SPECIAL -> RangeValue.Special.valueOf(in.readUTF());
                case GEOMETRY -> {
                    String registry = in.readUTF();
                    long srid = in.readLong();
                    String definition = (String) typed(read(in), String.class);
                    GeometryValue.Reference reference = new GeometryValue.Reference(
                            registry.isEmpty() ? null : GeometryValue.Registry.valueOf(registry), srid, definition);
                    // A decoded reference equal to CARTESIAN is replaced by the shared constant
                    // instead of a new equal instance.
                    yield new GeometryValue(reference.equals(GeometryValue.Reference.CARTESIAN)
                            ? GeometryValue.Reference.CARTESIAN : reference, binary(in));
                }
                case PLANAR -> {
                    GeometryValue.Shape shape = GeometryValue.Shape.valueOf(in.readUTF());
                    boolean closed = in.readBoolean();
                    // Each component needs 8 bytes, which the check uses.
                    long[] components = new long[count(in, in.readInt(), Long.BYTES)];
                    for (int i = 0; i < components.length; i++) {
                        components[i] = in.readLong();
                    }
                    yield new PlanarGeometry(shape, closed, components);
                }
                case SDO -> sdo(in);
                case TOPOLOGY -> {
                    List<Object> parts = values(in);
                    // The writer always writes exactly four reference parts; any other count is
                    // malformed.
                    if (parts.size() != 4) {
                        throw new IOException("Invalid topology reference");
                    }
                    TopologyValue.Reference reference = new TopologyValue.Reference(decimal(parts.get(0)),
                            decimal(parts.get(1)), decimal(parts.get(2)), decimal(parts.get(3)));
                    TopologyValue.Layer layer = null;
                    if (in.readBoolean()) {
                        layer = new TopologyValue.Layer(qualified(in), qualified(in),
                                (String) typed(read(in), String.class), (String) typed(read(in), String.class),
                                in.readInt(), decimal(read(in)));
                    }
                    TopologyValue.Feature feature = null;
                    if (in.readBoolean()) {
                        // The feature geometry was written through write, so it carries its own
                        // SDO tag and is checked to be an SdoGeometry or null.
                        SdoGeometry geometry = (SdoGeometry) typed(read(in), SdoGeometry.class);
                        // Each element and each child is two nested values, each at least one tag
                        // byte, hence 2 bytes per item.
                        int elementCount = count(in, in.readInt(), 2);
                        List<TopologyValue.Element> elements = new ArrayList<>(elementCount);
                        for (int i = 0; i < elementCount; i++) {
                            elements.add(new TopologyValue.Element(decimal(read(in)), decimal(read(in))));
                        }
                        int childCount = count(in, in.readInt(), 2);
                        List<TopologyValue.Child> children = new ArrayList<>(childCount);
                        for (int i = 0; i < childCount; i++) {
                            children.add(new TopologyValue.Child(decimal(read(in)), decimal(read(in))));
                        }
                        feature = new TopologyValue.Feature(geometry, elements, children);
                    }
                    yield new TopologyValue(reference, layer, feature);
                }
                case IDENTIFIER -> new CatalogValue.Identifier(CatalogType.valueOf(in.readUTF()),
                        (BigInteger) typed(read(in), BigInteger.class));
                case TUPLE_ADDRESS -> new CatalogValue.TupleAddress(in.readLong(), in.readInt());
                case LOG_POSITION -> new CatalogValue.LogPosition((BigInteger) typed(read(in), BigInteger.class));
                case SNAPSHOT -> {
                    CatalogType type = CatalogType.valueOf(in.readUTF());
                    BigInteger lower = (BigInteger) typed(read(in), BigInteger.class);
                    BigInteger upper = (BigInteger) typed(read(in), BigInteger.class);
                    // The active ids are rebuilt one by one, each required to be a BigInteger or
                    // null.
                    List<BigInteger> active = new ArrayList<>();
                    for (Object id : values(in)) {
                        active.add((BigInteger) typed(id, BigInteger.class));
                    }
                    yield new CatalogValue.Snapshot(type, lower, upper, active);
                }
                case NAMED_REFERENCE -> new CatalogReference.Named(CatalogType.valueOf(in.readUTF()), text(in),
                        strings(in), strings(in));
                case UNRESOLVED_REFERENCE -> new CatalogReference.Unresolved(CatalogType.valueOf(in.readUTF()),
                        in.readLong());
                case EXTERNAL_FILE -> new CatalogLocator.ExternalFile(text(in), text(in));
                case ROW_ADDRESS -> new CatalogLocator.RowAddress(CatalogType.valueOf(in.readUTF()), text(in));
                case URI -> new CatalogLocator.Uri(CatalogType.valueOf(in.readUTF()),
                        (String) typed(read(in), String.class), (byte[]) typed(read(in), byte[].class));
                case OBJECT_REFERENCE -> {
                    QualifiedName objectType = qualified(in);
                    QualifiedName table = qualified(in);
                    // The check assumes at least 3 bytes per key part.
                    int count = count(in, in.readInt(), 3);
                    List<CatalogObjectReference.KeyPart> key = new ArrayList<>(count);
                    for (int i = 0; i < count; i++) {
                        key.add(new CatalogObjectReference.KeyPart(text(in), ValueType.valueOf(in.readUTF()),
                                read(in)));
                    }
                    yield new CatalogObjectReference(objectType, table, key);
                }
                case ARRAY -> {
                    ArrayElement element = ArrayElement.valueOf(in.readUTF());
                    // Each dimension is two ints, so 8 bytes per dimension.
                    int rank = count(in, in.readInt(), 8);
                    List<ArrayValue.Dimension> dimensions = new ArrayList<>(rank);
                    for (int i = 0; i < rank; i++) {
                        dimensions.add(new ArrayValue.Dimension(in.readInt(), in.readInt()));
                    }
                    yield new ArrayValue(element, dimensions, values(in));
                }
                case COLLECTION -> new CollectionValue(CollectionSpec.Form.valueOf(in.readUTF()),
                        CollectionSpec.Element.valueOf(in.readUTF()), values(in));
                case RECORD -> {
                    // The check assumes at least 3 bytes per field.
                    int count = count(in, in.readInt(), 3);
                    List<RecordValue.Field> fields = new ArrayList<>(count);
                    for (int i = 0; i < count; i++) {
                        fields.add(new RecordValue.Field(text(in), ValueType.valueOf(in.readUTF()), read(in)));
                    }
                    yield new RecordValue(fields);
                }
                case VARIANT -> new VariantValue(VariantValue.Type.valueOf(in.readUTF()), in.readBoolean(),
                        values(in));
                // Tags that no case handles are malformed input.
                default -> throw new IOException("Invalid value encoding: unknown tag " + tag);
            };
        } catch (IllegalArgumentException | ArithmeticException | ClassCastException
                 | java.time.DateTimeException e) {
            // Exceptions from valueOf, constructors, casts and time factories are turned into
            // IOException, as read's contract states. IOExceptions from nested reads pass through
            // unwrapped.
            throw new IOException("Invalid value encoding: " + e.getMessage(), e);
        }
    }

    // ─── parts ─────────────────────────────────────────────────────────

    private static void text(DataOutputStream out, String text) throws IOException {
        // Stored as the UTF-8 byte length, then the bytes.
        binary(out, text.getBytes(StandardCharsets.UTF_8));
    }

    private static String text(DataInputStream in) throws IOException {
        return new String(binary(in), StandardCharsets.UTF_8);
    }

    private static BigInteger integer(DataInputStream in) throws IOException {
        byte[] bytes = binary(in);
        // The writer never produces this, since toByteArray yields at least one byte. Only corrupt
        // input has an empty integer.
        if (bytes.length == 0) {
            throw new IOException("Invalid value encoding: empty integer");
        }
        return new BigInteger(bytes);
    }

    private static void duration(DataOutputStream out, Duration duration) throws IOException {
        out.writeLong(duration.getSeconds());
        out.writeInt(duration.getNano());
    }

    private static Duration duration(DataInputStream in) throws IOException {
        long seconds = in.readLong();
        int nanos = in.readInt();
        // Duration.ofSeconds would accept an out-of-range nano part and normalise it: seconds 0
        // with 1_000_000_000 nanos becomes 1 second, which then writes as seconds 1, nanos 0.
        // Refusing such input keeps one byte form for each duration.
        if (nanos < 0 || nanos > 999_999_999) {
            throw new IOException("Invalid value encoding: nanoseconds " + nanos);
        }
        return Duration.ofSeconds(seconds, nanos);
    }

    private static void name(DataOutputStream out, Enum<?> value) throws IOException {
        // The empty string stands for null; an enum name is never empty.
        out.writeUTF(value == null ? "" : value.name());
    }

    private static void strings(DataOutputStream out, List<String> strings) throws IOException {
        // Count, then each string with its own length.
        out.writeInt(strings.size());
        for (String s : strings) {
            text(out, s);
        }
    }

    private static List<String> strings(DataInputStream in) throws IOException {
        // Each string has a 4-byte length prefix, so at least 4 bytes per item.
        int count = count(in, in.readInt(), Integer.BYTES);
        List<String> strings = new ArrayList<>(count);
        for (int i = 0; i < count; i++) {
            strings.add(text(in));
        }
        return strings;
    }

    private static void values(DataOutputStream out, List<?> values) throws IOException {
        // Count, then each element as a tagged nested value; null elements are allowed.
        out.writeInt(values.size());
        for (Object value : values) {
            write(out, value);
        }
    }

    private static List<Object> values(DataInputStream in) throws IOException {
        // Each nested value has at least its tag byte.
        int count = count(in, in.readInt(), 1);
        List<Object> values = new ArrayList<>(count);
        for (int i = 0; i < count; i++) {
            values.add(read(in));
        }
        return values;
    }

    /**
     * A count read from the input, refused when negative or when the remaining bytes cannot hold
     * that many items of the given minimum size, before anything is allocated for them. The
     * stream must report its remaining bytes, as a stream over a byte array does.
     */
    private static int count(DataInputStream in, int count, int itemBytes) throws IOException {
        // Negative counts would otherwise reach ArrayList or array allocation as an error that is
        // not an IOException.
        if (count < 0) {
            throw new IOException("Invalid value encoding: negative count");
        }
        // The product is taken as a long to avoid int overflow: 1_000_000_000 items of 4 bytes is
        // 4e9, beyond int range. With 10 bytes left, 3 longs need 24 bytes and are refused.
        if ((long) count * itemBytes > in.available()) {
            throw new EOFException("Truncated value encoding");
        }
        return count;
    }

    private static void bound(DataOutputStream out, RangeValue.Bound bound) throws IOException {
        // A presence flag keeps an unbounded side (null) apart from a bound.
        out.writeBoolean(bound != null);
        if (bound != null) {
            out.writeBoolean(bound.inclusive());
            write(out, bound.value());
        }
    }

    private static RangeValue.Bound bound(DataInputStream in) throws IOException {
        if (!in.readBoolean()) {
            return null;
        }
        boolean inclusive = in.readBoolean();
        Object value = read(in);
        // The flag promised a bound, so a null value inside it is malformed; an unbounded side is
        // written as an absent flag instead.
        if (value == null) {
            throw new IOException("Invalid value encoding: a range bound without value");
        }
        return new RangeValue.Bound(value, inclusive);
    }

    private static void qualified(DataOutputStream out, QualifiedName name) throws IOException {
        // A presence flag precedes the name; schema and name are nested values, each a String or
        // null.
        out.writeBoolean(name != null);
        if (name != null) {
            write(out, name.schema());
            write(out, name.name());
        }
    }

    private static QualifiedName qualified(DataInputStream in) throws IOException {
        if (!in.readBoolean()) {
            return null;
        }
        return new QualifiedName((String) typed(read(in), String.class), (String) typed(read(in), String.class));
    }

    private static void sdo(DataOutputStream out, SdoGeometry s) throws IOException {
        // gtype, srid and definition are nested values, then the optional point with three nested
        // coordinates, then the element info and ordinates.
        write(out, s.gtype());
        write(out, s.srid());
        write(out, s.referenceDefinition());
        SdoGeometry.Point point = s.point();
        out.writeBoolean(point != null);
        if (point != null) {
            write(out, point.x());
            write(out, point.y());
            write(out, point.z());
        }
        decimals(out, s.elementInfo());
        decimals(out, s.ordinates());
    }

    private static SdoGeometry sdo(DataInputStream in) throws IOException {
        // Left-to-right evaluation reads elementInfo before ordinates, matching the write order.
        BigDecimal gtype = decimal(read(in));
        BigDecimal srid = decimal(read(in));
        String definition = (String) typed(read(in), String.class);
        SdoGeometry.Point point = in.readBoolean()
                ? new SdoGeometry.Point(decimal(read(in)), decimal(read(in)), decimal(read(in))) : null;
        return new SdoGeometry(gtype, srid, definition, point, decimals(in), decimals(in));
    }

    private static void decimals(DataOutputStream out, List<BigDecimal> values) throws IOException {
        // A presence flag keeps a null list apart from an empty one.
        out.writeBoolean(values != null);
        if (values != null) {
            values(out, values);
        }
    }

    private static List<BigDecimal> decimals(DataInputStream in) throws IOException {
        if (!in.readBoolean()) {
            return null;
        }
        // Each entry must be a BigDecimal or null.
        List<BigDecimal> out = new ArrayList<>();
        for (Object value : values(in)) {
            out.add(decimal(value));
        }
        return out;
    }

    private static BigDecimal decimal(Object value) throws IOException {
        return (BigDecimal) typed(value, BigDecimal.class);
    }

    /** The value when it is null or of the expected class; otherwise the input is malformed. */
    private static Object typed(Object value, Class<?> expected) throws IOException {
        // A null value passes; any other value must be an instance of the expected class.
        if (value != null && !expected.isInstance(value)) {
            throw new IOException("Invalid value encoding: expected " + expected.getSimpleName());
        }
        return value;
    }
}
