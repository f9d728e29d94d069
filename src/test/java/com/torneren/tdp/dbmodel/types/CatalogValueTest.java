/*
 * Checks decoding of catalog payload bytes into CatalogValue records and back. Fixed-width fields
 * are read big-endian as unsigned, snapshots round-trip through their payload, and wrong lengths,
 * out-of-range members or a locator without a payload raise IllegalArgumentException.
 */
package com.torneren.tdp.dbmodel.types;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatThrownBy;

import java.math.BigInteger;
import java.util.List;
import org.junit.jupiter.api.Test;

class CatalogValueTest {

    @Test
    void payloadsReadBackAsUnsignedValues() {
        // The leading 0xff reads as FF00000000000001 rather than a negative long, and payload()
        // returns the original bytes.
        byte[] xid8 = {(byte) 0xff, 0, 0, 0, 0, 0, 0, 1};
        var id = (CatalogValue.Identifier) CatalogValue.readPayload(CatalogType.XID8, xid8);
        assertThat(id.value()).isEqualTo(new BigInteger("FF00000000000001", 16));
        assertThat(id.payload()).isEqualTo(xid8);
        // Six 0xff bytes split into an unsigned 4-byte block, 0xFFFFFFFF, and an unsigned 2-byte
        // position, 0xFFFF.
        var tid = (CatalogValue.TupleAddress) CatalogValue.readPayload(CatalogType.TID, new byte[] {-1, -1, -1, -1, -1, -1});
        assertThat(tid.block()).isEqualTo(0xFFFF_FFFFL);
        assertThat(tid.position()).isEqualTo(0xFFFF);
        // 0, 0, 4, 0 read big-endian is 4 * 256 = 1024, which stays an Unresolved reference with
        // that number.
        var reference = CatalogValue.readPayload(CatalogType.REGCLASS, new byte[] {0, 0, 4, 0});
        assertThat(reference).isEqualTo(new CatalogReference.Unresolved(CatalogType.REGCLASS, 1024));
    }

    @Test
    void snapshotsRoundTripAndRefuseBadPayloads() {
        // A snapshot with bounds 10 and 20 and listed values 12 and 15, which lie between them.
        var snapshot = new CatalogValue.Snapshot(CatalogType.TXID_SNAPSHOT, BigInteger.TEN, BigInteger.valueOf(20),
                List.of(BigInteger.valueOf(12), BigInteger.valueOf(15)));
        assertThat(CatalogValue.readPayload(CatalogType.TXID_SNAPSHOT, snapshot.payload())).isEqualTo(snapshot);
        // Cutting the payload to 27 bytes breaks its structure, so reading it is refused.
        byte[] truncated = java.util.Arrays.copyOf(snapshot.payload(), 27);
        assertThatThrownBy(() -> CatalogValue.readPayload(CatalogType.TXID_SNAPSHOT, truncated))
                .isInstanceOf(IllegalArgumentException.class);
        // OID is refused with a 5-byte payload.
        assertThatThrownBy(() -> CatalogValue.readPayload(CatalogType.OID, new byte[5]))
                .isInstanceOf(IllegalArgumentException.class);
        // The listed value 21 is above the upper bound 20, so the constructor refuses it.
        assertThatThrownBy(() -> new CatalogValue.Snapshot(CatalogType.PG_SNAPSHOT, BigInteger.TEN,
                BigInteger.valueOf(20), List.of(BigInteger.valueOf(21)))).isInstanceOf(IllegalArgumentException.class);
        // ExternalFile builds, but asking it for a payload throws.
        assertThatThrownBy(() -> new CatalogLocator.ExternalFile("d", "f").payload())
                .isInstanceOf(IllegalArgumentException.class);
    }
}
