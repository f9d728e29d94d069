package com.torneren.tdp.dbmodel.types;

import java.math.BigInteger;
import java.nio.BufferUnderflowException;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

/**
 * A value of an engine catalog type. PostgreSQL identifiers, tuple addresses, log positions and
 * snapshots carry their numbers; reg* values are references; Oracle values are locators and object
 * references. Unsigned numbers are kept as BigInteger so none wraps.
 */
public sealed interface CatalogValue permits CatalogReference, CatalogLocator, CatalogObjectReference,
        CatalogValue.Identifier, CatalogValue.TupleAddress, CatalogValue.LogPosition, CatalogValue.Snapshot {

    BigInteger UINT32 = BigInteger.ONE.shiftLeft(32);
    BigInteger UINT64 = BigInteger.ONE.shiftLeft(64);

    /** The catalog type the value belongs to. */
    CatalogType type();

    /** Canonical bytes: equal values give identical bytes. */
    default byte[] bytes() {
        return ValueCodec.bytes(this);
    }

    /**
     * The PostgreSQL binary send form: 4 bytes for oid, xid, cid and an unresolved reference,
     * 8 for xid8 and pg_lsn, block (4) and position (2) for tid, and for snapshots the active
     * count (4), lower (8), upper (8) and each active id (8), all big-endian. Other values have
     * no binary form.
     */
    default byte[] payload() {
        return switch (this) {
            case Identifier id -> id.type() == CatalogType.XID8
                    ? ByteBuffer.allocate(8).putLong(id.value().longValue()).array()
                    : ByteBuffer.allocate(4).putInt(id.value().intValue()).array();
            case CatalogReference.Unresolved reference -> ByteBuffer.allocate(4).putInt((int) reference.oid()).array();
            case TupleAddress address -> ByteBuffer.allocate(6).putInt((int) address.block())
                    .putShort((short) address.position()).array();
            case LogPosition position -> ByteBuffer.allocate(8).putLong(position.offset().longValue()).array();
            case Snapshot snapshot -> {
                ByteBuffer out = ByteBuffer.allocate(4 + 16 + 8 * snapshot.active().size());
                out.putInt(snapshot.active().size()).putLong(snapshot.lower().longValue())
                        .putLong(snapshot.upper().longValue());
                snapshot.active().forEach(id -> out.putLong(id.longValue()));
                yield out.array();
            }
            default -> throw new IllegalArgumentException(type() + " values have no PostgreSQL binary form");
        };
    }

    /** The inverse of payload(): reads the binary send form of a PostgreSQL catalog type. */
    static CatalogValue readPayload(CatalogType type, byte[] payload) {
        ByteBuffer input = ByteBuffer.wrap(payload);
        try {
            CatalogValue value = switch (type) {
                case OID, XID, CID -> new Identifier(type, unsigned(input.getInt()));
                case XID8 -> new Identifier(type, unsigned(input.getLong()));
                case TID -> new TupleAddress(Integer.toUnsignedLong(input.getInt()), Short.toUnsignedInt(input.getShort()));
                case PG_LSN -> new LogPosition(unsigned(input.getLong()));
                case PG_SNAPSHOT, TXID_SNAPSHOT -> {
                    int count = input.getInt();
                    BigInteger lower = unsigned(input.getLong());
                    BigInteger upper = unsigned(input.getLong());
                    if (count < 0 || count > input.remaining() / Long.BYTES) {
                        throw new IllegalArgumentException("Invalid snapshot id count " + count);
                    }
                    List<BigInteger> active = new ArrayList<>(count);
                    for (int i = 0; i < count; i++) {
                        active.add(unsigned(input.getLong()));
                    }
                    yield new Snapshot(type, lower, upper, active);
                }
                default -> {
                    if (!type.reference()) {
                        throw new IllegalArgumentException(type + " has no PostgreSQL binary form");
                    }
                    yield new CatalogReference.Unresolved(type, Integer.toUnsignedLong(input.getInt()));
                }
            };
            if (input.hasRemaining()) {
                throw new IllegalArgumentException("The " + type + " value has trailing bytes");
            }
            return value;
        } catch (BufferUnderflowException e) {
            throw new IllegalArgumentException("The " + type + " value is truncated");
        }
    }

    private static BigInteger unsigned(int value) {
        return BigInteger.valueOf(Integer.toUnsignedLong(value));
    }

    private static BigInteger unsigned(long value) {
        BigInteger signed = BigInteger.valueOf(value);
        return value < 0 ? signed.add(UINT64) : signed;
    }

    /** An oid, xid, xid8 or cid: unsigned, 64 bits for xid8 and 32 for the others. */
    record Identifier(CatalogType type, BigInteger value) implements CatalogValue {
        public Identifier {
            if (type != CatalogType.OID && type != CatalogType.XID && type != CatalogType.XID8
                    && type != CatalogType.CID) {
                throw new IllegalArgumentException(type + " is not an identifier type");
            }
            if (value.signum() < 0 || value.compareTo(type == CatalogType.XID8 ? UINT64 : UINT32) >= 0) {
                throw new IllegalArgumentException("A " + type + " cannot be " + value);
            }
        }
    }

    /** A tid: block number (unsigned 32 bits) and position in the block (unsigned 16 bits). */
    record TupleAddress(long block, int position) implements CatalogValue {
        public TupleAddress {
            if (block < 0 || block > 0xFFFF_FFFFL || position < 0 || position > 0xFFFF) {
                throw new IllegalArgumentException("Invalid tuple address (" + block + "," + position + ")");
            }
        }

        @Override
        public CatalogType type() {
            return CatalogType.TID;
        }
    }

    /** A pg_lsn: an unsigned 64-bit write-ahead log offset. */
    record LogPosition(BigInteger offset) implements CatalogValue {
        public LogPosition {
            if (offset.signum() < 0 || offset.compareTo(UINT64) >= 0) {
                throw new IllegalArgumentException("A log position cannot be " + offset);
            }
        }

        @Override
        public CatalogType type() {
            return CatalogType.PG_LSN;
        }
    }

    /** A pg_snapshot or txid_snapshot: lower and upper transaction ids and the ids active in between. */
    record Snapshot(CatalogType type, BigInteger lower, BigInteger upper, List<BigInteger> active)
            implements CatalogValue {
        public Snapshot {
            if (type != CatalogType.PG_SNAPSHOT && type != CatalogType.TXID_SNAPSHOT) {
                throw new IllegalArgumentException(type + " is not a snapshot type");
            }
            Objects.requireNonNull(lower, "lower");
            Objects.requireNonNull(upper, "upper");
            active = List.copyOf(active);
            if (lower.compareTo(upper) > 0) {
                throw new IllegalArgumentException("A snapshot's lower id exceeds its upper id");
            }
            for (int i = 0; i < active.size(); i++) {
                BigInteger id = active.get(i);
                if (id.compareTo(lower) < 0 || id.compareTo(upper) > 0
                        || i > 0 && id.compareTo(active.get(i - 1)) <= 0) {
                    throw new IllegalArgumentException("Active ids must ascend between lower and upper");
                }
            }
        }
    }
}
