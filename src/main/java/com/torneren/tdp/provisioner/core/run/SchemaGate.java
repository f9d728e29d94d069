package com.torneren.tdp.provisioner.core.run;

import com.torneren.tdp.dbmodel.types.QualifiedName;
import com.torneren.tdp.provisioner.core.encoding.CanonicalEncoding;
import com.torneren.tdp.provisioner.spi.ServerFacts;
import com.torneren.tdp.provisioner.spi.model.ColumnExpressions;
import com.torneren.tdp.provisioner.spi.model.ColumnSemantics;
import com.torneren.tdp.provisioner.spi.model.ColumnShape;
import com.torneren.tdp.provisioner.spi.target.CheckInfo;
import com.torneren.tdp.provisioner.spi.target.ForeignKeyInfo;
import com.torneren.tdp.provisioner.spi.target.KeyInfo;
import com.torneren.tdp.provisioner.spi.target.TableDescription;
import com.torneren.tdp.provisioner.spi.target.WriteRule;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Comparator;
import java.util.HexFormat;
import java.util.List;
import java.util.Map;

/**
 * Canonical unmasked source, target, expression, and compatibility observations.
 *
 * @param fingerprint SHA-256 schema gate value
 * @param warnings deterministic compatibility warnings affecting the gate
 */
public record SchemaGate(String fingerprint,
                         List<SchemaWarning> warnings) {

    /** Returns an immutable gate value. */
    public SchemaGate {
        warnings = List.copyOf(warnings);
    }

    /** Returns a deterministic unambiguous structural schema gate. */
    static SchemaGate of(String plan,
                         ServerFacts sourceFacts, ServerFacts targetFacts,
                         Map<QualifiedName, TableDescription> source,
                         Map<QualifiedName, TableDescription> target,
                         List<TargetSchemas.Pair> schemas,
                         List<SchemaWarning> warnings) {
        try {
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            digest.update(CanonicalEncoding.encode("tdp-schema-confirmation-v1", plan));
            digest.update(CanonicalEncoding.encode(sourceFacts.engine(), sourceFacts.version(),
                    sourceFacts.user(), sourceFacts.identity().value(),
                    targetFacts == null ? null : targetFacts.engine(),
                    targetFacts == null ? null : targetFacts.version(),
                    targetFacts == null ? null : targetFacts.user(),
                    targetFacts == null ? null : targetFacts.identity().value()));
            append(digest, "source", source);
            append(digest, "target", target);
            if (!schemas.isEmpty()) {
                digest.update(CanonicalEncoding.encode("target-schemas", schemas.size()));
                for (TargetSchemas.Pair schema : schemas) {
                    digest.update(CanonicalEncoding.encode(schema.source(), schema.target()));
                }
            }
            warnings.stream().sorted(Comparator.comparing(SchemaWarning::code)
                    .thenComparing(SchemaWarning::object).thenComparing(SchemaWarning::message))
                    .forEach(warning -> digest.update(CanonicalEncoding.encode(
                            warning.code(), warning.object(), warning.message())));
            return new SchemaGate(HexFormat.of().formatHex(digest.digest()), warnings);
        } catch (NoSuchAlgorithmException error) {
            throw new IllegalStateException(error);
        }
    }

    private static void append(MessageDigest digest, String side,
                               Map<QualifiedName, TableDescription> descriptions) {
        digest.update(CanonicalEncoding.encode(side, descriptions.size()));
        descriptions.entrySet().stream()
                .sorted(Comparator.comparing(entry -> entry.getKey().toString()))
                .forEach(entry -> {
                    TableDescription description = entry.getValue();
                    digest.update(CanonicalEncoding.encode(entry.getKey().schema(),
                            entry.getKey().name(), description.shape().columns().size()));
                    for (ColumnShape column : description.shape().columns()) {
                        ColumnExpressions expressions = column.expressions();
                        digest.update(CanonicalEncoding.encode(column.name(), column.type().name(),
                                column.nativeType(), column.nullable(), column.generation().name(),
                                column.length(), column.precision(), column.scale(),
                                expressions != null, expressions == null ? null : expressions.defaultExpression(),
                                expressions == null ? null : expressions.generatedExpression()));
                        ColumnSemantics semantics = column.semantics();
                        digest.update(CanonicalEncoding.encode(semantics != null,
                                semantics == null ? null : semantics.collation(),
                                semantics == null ? null : semantics.deterministic(),
                                semantics == null ? null : semantics.generatedMode(),
                                semantics == null ? null : semantics.domain(),
                                semantics == null ? null : semantics.characterSet()));
                        if (semantics != null && semantics.enumLabels() != null) {
                            columns(digest, semantics.enumLabels());
                        }
                    }
                    digest.update(CanonicalEncoding.encode("keys", description.keys().size()));
                    description.keys().stream().sorted(Comparator.comparing(KeyInfo::name))
                            .forEach(key -> {
                                digest.update(CanonicalEncoding.encode(key.name(), key.primary(),
                                        key.nullsNotDistinct()));
                                columns(digest, key.columns());
                            });
                    digest.update(CanonicalEncoding.encode("outgoing", description.outgoing().size()));
                    foreignKeys(digest, description.outgoing());
                    digest.update(CanonicalEncoding.encode("incoming", description.incoming().size()));
                    foreignKeys(digest, description.incoming());
                    digest.update(CanonicalEncoding.encode("checks", description.checks() == null
                            ? null : description.checks().size()));
                    if (description.checks() != null) {
                        description.checks().stream().sorted(Comparator.comparing(CheckInfo::name))
                                .forEach(check -> digest.update(CanonicalEncoding.encode(check.name(),
                                        check.expression(), check.enforced(), check.validated(), check.complete())));
                    }
                    digest.update(CanonicalEncoding.encode("writeRules", description.writeRules().size()));
                    description.writeRules().stream().sorted(Comparator.comparing(WriteRule::kind)
                            .thenComparing(WriteRule::name))
                            .forEach(rule -> digest.update(CanonicalEncoding.encode(
                                    rule.kind(), rule.name(), rule.definition())));
                });
    }

    private static void columns(MessageDigest digest, List<String> columns) {
        digest.update(CanonicalEncoding.encode(columns.size()));
        columns.forEach(column -> digest.update(CanonicalEncoding.encode(column)));
    }

    private static void foreignKeys(MessageDigest digest, List<ForeignKeyInfo> keys) {
        keys.stream().sorted(Comparator.comparing(key -> key.child().toString() + '\u0000' + key.name()))
                .forEach(key -> {
                    digest.update(CanonicalEncoding.encode(key.name(), key.child().schema(),
                            key.child().name(), key.parent().schema(), key.parent().name(),
                            key.deferrable(), key.initiallyDeferred(), key.enabled(), key.validated(),
                            key.match(), key.onDelete(), key.onUpdate(), key.period()));
                    columns(digest, key.childColumns());
                    columns(digest, key.parentColumns());
                });
    }
}
