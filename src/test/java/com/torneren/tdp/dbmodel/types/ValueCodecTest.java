/*
 * Checks that ValueCodec writes each supported value class to bytes and reads it back unchanged
 * through a DataInputStream. roundTrip pairs ValueCodec.bytes with ValueCodec.read and insists
 * that the reader consumes exactly the bytes written. The first test passes a wide mix of scalar,
 * temporal, spatial, catalog and nested values through it. The second shows that broken or unknown
 * input fails with IOException when read, and that an unsupported class fails with
 * IllegalArgumentException when written.
 */
package com.torneren.tdp.dbmodel.types;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatThrownBy;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.math.BigDecimal;
import java.math.BigInteger;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.time.Duration;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.OffsetDateTime;
import java.time.ZoneOffset;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;
import org.junit.jupiter.api.Test;

class ValueCodecTest {

    /**
     * Requiring zero remaining bytes after the read shows the encoding delimits itself: a read
     * that took too little or too much would leave a following value misaligned.
     */
    private static Object roundTrip(Object value) throws IOException {
        byte[] bytes = ValueCodec.bytes(value);
        var in = new DataInputStream(new ByteArrayInputStream(bytes));
        Object read = ValueCodec.read(in);
        assertThat(in.available()).isZero();
        return read;
    }

    /**
     * Builds a 21-byte well-known-binary point in little-endian order (flag 1, type 1, then x = 1
     * and y = 2), used by both geometry values below.
     */
    private static byte[] point() {
        return ByteBuffer.allocate(21).order(ByteOrder.LITTLE_ENDIAN).put((byte) 1).putInt(1).putDouble(1)
                .putDouble(2).array();
    }

    @Test
    void everyValueClassComesBackEqualWithItsExactForm() throws IOException {
        // The list covers edge values: -2^64, outside the long range; 1.50, whose scale must
        // survive; negative zero; a NaN with a nonzero payload bit; non-ASCII text; LocalDate.MIN;
        // and nested arrays, records and collections holding nulls.
        List<Object> values = Arrays.asList(null, true, 5L, 7, (short) 3, new BigInteger("-18446744073709551616"),
                new BigDecimal("1.50"), -0.0d, Double.longBitsToDouble(0x7ff8000000000001L), 1.5f, "tëxt",
                new BitString("0101"), LocalDate.MIN, LocalDateTime.of(2001, 2, 3, 4, 5, 6, 7),
                OffsetDateTime.of(2001, 2, 3, 4, 5, 6, 7, ZoneOffset.ofHours(-3)),
                new TimeWithOffset(1, ZoneOffset.UTC), Duration.ofSeconds(-5, 1),
                new IntervalValue.Finite(-14, 3, Duration.ofMillis(-1)), IntervalValue.Infinity.POSITIVE,
                UUID.randomUUID(), IpAddress.parse("::1/64"), new SetValue(List.of("a", "b")),
                VectorValue.floats(5, new int[] {1, 3}, new float[] {1f, 2f}),
                new RangeValue(new RangeSpec(RangeSpec.Element.DECIMAL, true, false), List.of(
                        new RangeValue.Span(null, new RangeValue.Bound(RangeValue.Special.POSITIVE_INFINITY, false)),
                        new RangeValue.Span(new RangeValue.Bound(BigDecimal.ONE, true), null))),
                new GeometryValue(GeometryValue.Reference.CARTESIAN, point()),
                new GeometryValue(new GeometryValue.Reference(GeometryValue.Registry.MYSQL, 4326, "GEOGCS[]"), point()),
                new PlanarGeometry(GeometryValue.Shape.PATH, true, new long[] {1, 2, 3, 4}),
                new TopologyValue(new TopologyValue.Reference(BigDecimal.ONE, null, BigDecimal.TWO, BigDecimal.TEN),
                        new TopologyValue.Layer(QualifiedName.of("s", "topo"), QualifiedName.of("s", "t"), "c",
                                "POLYGON", 0, new BigDecimal("0.005")),
                        new TopologyValue.Feature(new SdoGeometry(new BigDecimal(2001), null, null,
                                new SdoGeometry.Point(BigDecimal.ONE, BigDecimal.TWO, null), null, null),
                                List.of(new TopologyValue.Element(BigDecimal.ONE, BigDecimal.TWO)),
                                List.of(new TopologyValue.Child(BigDecimal.TEN, BigDecimal.ONE)))),
                new CatalogValue.Snapshot(CatalogType.PG_SNAPSHOT, BigInteger.TEN, BigInteger.valueOf(20),
                        List.of(BigInteger.valueOf(12))),
                new CatalogReference.Named(CatalogType.REGCLASS, "table", List.of("public", "t"), List.of()),
                new CatalogLocator.Uri(CatalogType.ORACLE_HTTPURITYPE, "http://x", new byte[] {1}),
                new CatalogObjectReference(QualifiedName.of("s", "o"), QualifiedName.of("s", "t"),
                        List.of(new CatalogObjectReference.KeyPart("ID", ValueType.DECIMAL, BigDecimal.ONE))),
                new ArrayValue(ArrayElement.TEXT, List.of(new ArrayValue.Dimension(0, 2)), Arrays.asList("a", null)),
                new CollectionValue(CollectionSpec.Form.VARRAY, CollectionSpec.Element.NUMBER,
                        Arrays.asList(BigDecimal.ONE, null)),
                new RecordValue(List.of(new RecordValue.Field("a", ValueType.DATE, LocalDate.of(2000, 1, 1)))),
                new VariantValue(VariantValue.Type.FLOAT32, true, List.of(1.5f, 2f)));
        for (Object value : values) {
            Object read = roundTrip(value);
            assertThat(read).as(String.valueOf(value)).isEqualTo(value);
            // Encoding the read value again must give identical bytes, so equals cannot hide a
            // field lost in transit, and the class check keeps the exact Java type.
            assertThat(ValueCodec.bytes(read)).isEqualTo(ValueCodec.bytes(value));
            if (value != null) {
                assertThat(read).hasSameClassAs(value);
            }
        }
        // Double.equals maps every NaN to one canonical pattern, so the raw bits are checked to
        // show the payload survives; the scale of 1.50 is asserted directly as well.
        assertThat(((BigDecimal) roundTrip(new BigDecimal("1.50"))).scale()).isEqualTo(2);
        assertThat(Double.doubleToRawLongBits((Double) roundTrip(Double.longBitsToDouble(0x7ff8000000000001L))))
                .isEqualTo(0x7ff8000000000001L);
        // Byte arrays are round-tripped on their own and compared by content.
        assertThat((byte[]) roundTrip(new byte[] {1, 2})).containsExactly(1, 2);
    }

    @Test
    void malformedInputFailsAsIo() {
        // Dropping the last byte of an encoded string truncates it, and reading must fail instead
        // of returning a shorter string.
        byte[] text = ValueCodec.bytes("abc");
        assertThatThrownBy(() -> ValueCodec.read(new DataInputStream(
                new ByteArrayInputStream(Arrays.copyOf(text, text.length - 1))))).isInstanceOf(IOException.class);
        // A lone byte of 99 is not a value the reader accepts.
        assertThatThrownBy(() -> ValueCodec.read(new DataInputStream(new ByteArrayInputStream(new byte[] {99}))))
                .isInstanceOf(IOException.class);
        // Overwriting the last byte of an encoded bit string with the character '2', which is not
        // a bit digit, must be caught when reading.
        byte[] bits = ValueCodec.bytes(new BitString("01"));
        bits[bits.length - 1] = '2';
        assertThatThrownBy(() -> ValueCodec.read(new DataInputStream(new ByteArrayInputStream(bits))))
                .isInstanceOf(IOException.class);
        // Writing an unsupported class fails with IllegalArgumentException, not IOException.
        assertThatThrownBy(() -> ValueCodec.bytes(new Object())).isInstanceOf(IllegalArgumentException.class);
    }
}
