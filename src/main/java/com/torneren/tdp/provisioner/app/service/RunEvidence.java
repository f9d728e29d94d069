/*
 * Defines the signed run evidence payload as nested records. Content's compact constructor
 * replaces null lists with empty ones and stores sorted, immutable copies. canonical turns the
 * payload into canonical JSON through EvidenceTree. sign hashes and signs the UTF-8 bytes of that
 * text, and verify recomputes the hash and checks the signature over the same bytes. Signing and
 * verifying therefore depend on the exact canonical text.
 */
package com.torneren.tdp.provisioner.app.service;

import com.torneren.tdp.shared.evidence.EvidenceKey;
import com.torneren.tdp.shared.evidence.EvidenceTree;
import com.torneren.tdp.shared.evidence.Sha256;
import com.torneren.tdp.shared.json.CanonicalJson;

import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Comparator;
import java.util.List;
import java.util.UUID;

/**
 * The payload of the signed run record and its canonical form.
 *
 * <p>Lists in the payload are sorted on construction, so the same content
 * always yields the same canonical text.</p>
 */
public final class RunEvidence {
    private RunEvidence() {}

    public static final String FORMAT = "tdp-run-evidence";
    public static final int FORMAT_VERSION = 1;

    public record Content(
            String format,
            int formatVersion,
            Run run,
            Plan plan,
            Source source,
            Target target,
            List<Table> tables,
            List<Link> links,
            List<Check> checks,
            List<Key> keys,
            List<Column> columns,
            List<HiddenSource> hiddenSources,
            List<SchemaWarning> schemaWarnings,
            SchemaConfirmation schemaConfirmation,
            Mark mark) {
        /**
         * Nulls sort first and ties fall through to ids compared as text. For example, a table
         * with a null name comes before a table named "a".
         */
        public Content {
            tables = sorted(
                    tables,
                    Comparator.comparing(Table::name, NULLS).thenComparing(Table::tableId, IDS));
            links = sorted(
                    links,
                    Comparator.comparing(Link::name, NULLS).thenComparing(Link::linkId, IDS));
            // Every Check field takes part in the order, so the input order of checks never
            // affects the canonical text.
            checks = sorted(checks, Comparator.comparing(Check::kind, NULLS)
                    .thenComparing(Check::objectName, NULLS)
                    .thenComparing(Check::objectId, IDS)
                    .thenComparing(Check::status, NULLS)
                    .thenComparing(Check::errorCode, NULLS)
                    .thenComparingLong(Check::expected)
                    .thenComparingLong(Check::actual));
            // Keys tied on name, version and id keep their input order, because List.sort is
            // stable.
            keys = sorted(
                    keys,
                    Comparator.comparing(Key::name, NULLS)
                    .thenComparingInt(Key::version)
                    .thenComparing(Key::keyId, IDS));
            columns = sorted(
                columns,
                Comparator.comparing(Column::table, NULLS)
                    .thenComparing(Column::column, NULLS)
                    .thenComparing(Column::columnId, IDS));
            hiddenSources = sorted(
                hiddenSources,
                Comparator.comparing(HiddenSource::objectName, NULLS)
                    .thenComparing(HiddenSource::code, NULLS)
                    .thenComparing(HiddenSource::columnId, IDS));
            schemaWarnings = sorted(
                    schemaWarnings,
                    Comparator.comparing(SchemaWarning::code, NULLS)
                    .thenComparing(SchemaWarning::objectName, NULLS));
        }
    }

    public record Run(
            UUID id,
            String kind,
            String writeMode,
            String status,
            String phase,
            String errorCode,
            String requestedBy,
            String requestedByIssuer,
            Instant createdAt,
            Instant startedAt,
            Instant finishedAt,
            /** The provisioner's own version. */
            String provisionerVersion,
            boolean targetChanged,
            /**
             * Whether the provisioner created the target database or aligned
             * its schema itself.
             */
            boolean createTarget,
            boolean alignTarget) {}

    public record Plan(
            UUID planId, UUID versionId, String contentSha256, long indexerRevision,
            String planFingerprint) {}

    public record Source(
            UUID connectionId,
            String name,
            String engine,
            String databaseIdentity,
            String snapshot) {}

    /** The target connection and how source schemas map onto it. */
    public record Target(
            UUID connectionId,
            String name,
            String engine,
            String databaseIdentity,
            List<SchemaPair> schemaMap,
            UUID testDatabaseSourceId) {
        /**
         * The schema map keeps its given order and is not sorted. List.copyOf rejects a null list
         * or null element.
         */
        public Target {
            schemaMap = List.copyOf(schemaMap);
        }
    }

    public record SchemaPair(String sourceSchema, String targetSchema) {}

    /**
     * writtenRows may be null, unlike selectedRows.
     */
    public record Table(UUID tableId, String name, long selectedRows, Long writtenRows) {}

    public record Link(
            UUID linkId, String name, long rowsToParents, long rowsToChildren,
            long missingParents, String cycleStrategy) {}

    public record Check(
            String kind, UUID objectId, String objectName, long expected, long actual,
            String status, String errorCode) {}

    public record Key(UUID keyId, String name, int version, String status, Instant createdAt) {}

    /** What a run did to one column. */
    public record Column(
            UUID tableId,
            String table,
            UUID columnId,
            String column,
            String algorithmCode,
            int algorithmVersion,
            String maskingKey,
            UUID maskingKeyId,
            String protectionClass,
            long valuesWritten,
            long nullValues,
            long emptyKept,
            long changedValues,
            long unchangedValues) {}

    public record HiddenSource(UUID columnId, String objectName, String code) {}

    public record SchemaWarning(String code, String objectName) {}

    public record SchemaConfirmation(
            String by, String issuer, Instant at, String fingerprint, String note) {}

    public record Mark(boolean written, String table) {}

    /** The canonical form the signature covers. */
    public static String canonical(Content content) {
        return CanonicalJson.text(EvidenceTree.of(content));
    }

    /** The canonical document, its SHA-256 and its signature. */
    public record Signed(String content, String sha256, String signature, String keyId) {
        /**
         * Decoding throws IllegalArgumentException on text that is not valid Base64.
         */
        public byte[] signatureBytes() {
            return Base64.getDecoder().decode(signature);
        }
    }

    /**
     * The hash and the signature cover the same UTF-8 bytes of the canonical text, so verify must
     * be given that text unchanged.
     */
    public static Signed sign(Content content, EvidenceKey key) {
        String text = canonical(content);
        byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
        return new Signed(
            text,
            Sha256.hex(bytes),
            Base64.getEncoder().encodeToString(key.sign(bytes)),
            key.keyId());
    }

    /** {@code false} when the hash or signature does not match or cannot be decoded. */
    public static boolean verify(String content, String sha256, String signature, String pem) {
        byte[] bytes = content.getBytes(StandardCharsets.UTF_8);
        try {
            // The hash is compared first, so the signature is checked only when the hash matches.
            // An IllegalArgumentException, as from bad Base64, yields false.
            return Sha256.hex(bytes).equals(sha256)
                && EvidenceKey.verify(pem, bytes, Base64.getDecoder().decode(signature));
        } catch (IllegalArgumentException e) {
            return false;
        }
    }

    private static final Comparator<String> NULLS = Comparator.nullsFirst(Comparator.naturalOrder());
    /**
     * UUIDs are ordered by their text form rather than UUID.compareTo, which compares signed
     * halves and so can order ids differently from their hex text.
     */
    private static final Comparator<UUID> IDS =
            Comparator.nullsFirst(Comparator.comparing(UUID::toString));

    /**
     * Copies before sorting, so the caller's list is untouched. The result is immutable, and
     * List.copyOf rejects null elements.
     */
    private static <T> List<T> sorted(List<T> list, Comparator<T> order) {
        if (list == null) return List.of();
        var out = new ArrayList<>(list);
        out.sort(order);
        return List.copyOf(out);
    }
}
