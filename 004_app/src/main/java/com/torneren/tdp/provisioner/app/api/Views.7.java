package com.torneren.tdp.provisioner.app.api;
import com.torneren.tdp.dbmodel.types.TargetType;
import io.swagger.v3.oas.annotations.media.Schema;

import java.time.Instant;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import static io.swagger.v3.oas.annotations.media.Schema.RequiredMode.REQUIRED;

/**
 * Holder for the API's JSON shapes. It is package-private and final, so these records are visible
 * only inside this package. Nested records are implicitly static, so none needs a Views instance.
 */
final class Views {

  /**
   * content is the exact text that was signed, and sha256 and signature are both taken over its
   * bytes. Re-serializing or reformatting content before checking it breaks verification.
   */
  @Schema(description = "The signed evidence of a run: canonical JSON of format tdp-run-evidence, signed with Ed25519 over the UTF-8 bytes of content. Check it with the public key, or offline with openssl pkeyutl -verify -rawin.")
  record RunEvidence(
      @Schema(requiredMode = REQUIRED) UUID runId,
      @Schema(requiredMode = REQUIRED, example = "1") int formatVersion,
      @Schema(requiredMode = REQUIRED, description =
          "The canonical JSON text exactly as signed. Names, codes, counts, times and IDs; never values")
      String content,
      @Schema(requiredMode = REQUIRED, description = "SHA-256 of content, lower-case hex") String sha256,
      @Schema(requiredMode = REQUIRED, description = "Base64 of the raw 64-byte Ed25519 signature")
      String signature,
      @Schema(requiredMode = REQUIRED, example = "ed25519:0123456789abcdef") String keyId,
      @Schema(nullable = true, description = "The signing public key in PEM") String publicKey,
      @Schema(requiredMode = REQUIRED) Instant createdAt) {}

  /**
   * retiredAt is null while the key is still in use.
   */
  @Schema(description = "A public key that signs or signed run evidence. A retired key stays listed, so older evidence stays verifiable.")
  record EvidenceKey(
      @Schema(requiredMode = REQUIRED, example = "ed25519:0123456789abcdef") String keyId,
      @Schema(requiredMode = REQUIRED, example = "provisioner") String service,
      @Schema(requiredMode = REQUIRED, description = "PEM") String publicKey,
      @Schema(requiredMode = REQUIRED) Instant validFrom,
      @Schema(nullable = true)
      Instant retiredAt) {}

  /**
   * Identifies the exact key version a run used, so a run can be tied to its masking key.
   */
  @Schema(description = "A masking key version a run used")
  record RunKey(@Schema(requiredMode = REQUIRED) UUID maskingKeyId,
                @Schema(requiredMode = REQUIRED) String name,
                @Schema(requiredMode = REQUIRED) int version) {}

  /**
   * The hash covers the canonical text, so a plan version's content_sha256 changes with any change
   * in that text. Boxed components such as sampleSeed can be absent. Primitive ones such as
   * rowBudget cannot be null.
   */
  @Schema(description = "Everything a run needs from a plan version, resolved for one indexer revision. The designer stores it as the content of a plan version. content_sha256 is SHA-256 over its canonical text: object keys sorted, no spaces, shortest string escapes, integers only. Unknown fields fail.")
  record PlanContent(
      @Schema(requiredMode = REQUIRED, allowableValues = "1") int formatVersion,
      @Schema(requiredMode = REQUIRED, description = "Indexer source ID") UUID sourceId,
      @Schema(requiredMode = REQUIRED, description = "Indexer revision the version was checked against")
      long indexerRevision,
      @Schema(requiredMode = REQUIRED, allowableValues = {"BLOCK", "SET_NULL"}) String unknownColumnAction,
      @Schema(requiredMode = REQUIRED, description = "The most rows a subset may select") long rowBudget,
      @Schema(description = "Seed of every sample", defaultValue = "0") Long sampleSeed,
      @Schema(requiredMode = REQUIRED, description = "Every table of the plan; a table that is not listed is not touched")
      List<PlanTable> tables,
      @Schema(description = "Every link in use: declared, accepted inferred and manual") List<PlanLink> links,
      @Schema(description = "Logical keys in use: accepted inferred keys and manual keys") List<PlanKey> keys,
      @Schema(description = "Approved consistency key versions. Zero denotes the suite default.") Map<String, Integer> maskingKeyVersions,
      @Schema(description = "Sensitive findings acknowledged at release for unchanged columns.") List<PrivacyEvidence> privacyEvidence) {}

  record PrivacyEvidence(UUID columnId, List<String> domains) {}

  /**
   * mode is a String, not an enum. selector is meaningful only when mode is ROOT.
   */
  @Schema(description = "One table of a plan")
  record PlanTable(@Schema(requiredMode = REQUIRED, description = "Indexer table ID") UUID tableId,
                   @Schema(requiredMode = REQUIRED, allowableValues = {"ROOT", "REACHED", "ALL_ROWS", "EMPTY",
                           "EXCLUDE"}) String mode,
                   @Schema(description = "Only for ROOT") RootSelector selector,
                   @Schema(description = "Rows never taken, however they are reached") List<Condition> exclusions,
                   @Schema(description = "The resolved algorithm of every column") List<ColumnRule> columns) {}

  @Schema(description = "How a start table picks rows: condition, then sample, then order and limit")
  record RootSelector(Condition condition,
                      Rate sample,
                      List<SortKey> order,
                      Long limit) {}

  /**
   * Which components apply depends on kind: sql for SQL, columnId and values for ID_LIST. values
   * holds Object so that string and integer IDs both stay as sent.
   */
  @Schema(description = "An SQL condition on the table's own columns, or values of one column")
  record Condition(@Schema(requiredMode = REQUIRED, allowableValues = {"SQL", "ID_LIST"}) String kind,
                   @Schema(description = "For SQL: the condition as it would follow WHERE") String sql,
                   @Schema(description = "For ID_LIST: indexer column ID") UUID columnId,
                   @Schema(description = "For ID_LIST: the values, as strings or integers") List<Object> values) {}

  /**
   * Rate 1 in 100 is keep = 1, per = 100.
   */
  @Schema(description = "A sample rate, such as 1 in 100")
  record Rate(@Schema(requiredMode = REQUIRED) long keep,
              @Schema(requiredMode = REQUIRED) long per) {}

  @Schema(description = "One column of an order")
  record SortKey(@Schema(requiredMode = REQUIRED) UUID columnId,
                 Boolean descending) {}

  @Schema(description = "The algorithm of one column")
  record ColumnRule(@Schema(requiredMode = REQUIRED) UUID columnId,
                    @Schema(description = "Required for a masking rule") AlgorithmRef algorithm,
                    @Schema(description = "Optional target type approved with this column") TargetType targetType) {}

  /**
   * parameters is typed Object so that strings, integers and booleans all pass through unchanged.
   * Code reading them has to handle each of these kinds.
   */
  @Schema(description = "An algorithm of the provisioner's catalog with its parameters and masking key name")
  record AlgorithmRef(@Schema(requiredMode = REQUIRED, example = "FF1_INTEGER") String code,
                      @Schema(requiredMode = REQUIRED) int version,
                      @Schema(description = "Strings, integers or booleans") Map<String, Object> parameters,
                      @Schema(description = "Name of the masking key; required for keyed algorithms",
                              example = "CUSTOMER_NO") String consistencyKey) {}

  /**
   * linkId comes from the indexer for DECLARED and INFERRED links but from the designer for MANUAL
   * links. The two ID spaces meet in this one field.
   */
  @Schema(description = "A link in use, with its decision")
  record PlanLink(@Schema(requiredMode = REQUIRED, description = "Indexer link ID, or designer ID of a manual link")
                  UUID linkId,
                  @Schema(requiredMode = REQUIRED, allowableValues = {"DECLARED", "INFERRED", "MANUAL"}) String origin,
                  @Schema(description = "Required for MANUAL") UUID childTableId,
                  @Schema(description = "Required for MANUAL") UUID parentTableId,
                  @Schema(description = "Column pairs in key order; required for MANUAL") List<Pair> pairs,
                  @Schema(description = "Required for every link the walk reaches") Decision decision) {}

  @Schema(description = "A child column and the parent column it matches")
  record Pair(@Schema(requiredMode = REQUIRED) UUID childColumnId,
              @Schema(requiredMode = REQUIRED) UUID parentColumnId) {}

  /**
   * childMode is a plain String, so allowableValues only documents the accepted set and the Java
   * type enforces nothing. forParentRows is boxed so an absent value can be told apart from an
   * explicit false.
   */
  @Schema(description = "Which children a link takes from a selected parent row")
  record Decision(@Schema(requiredMode = REQUIRED, allowableValues = {"ALL", "SUBSET", "NONE"}) String childMode,
                  @Schema(description = "For SUBSET") ChildSelector childSelector,
                  @Schema(description = "Limits the children for ALL and SUBSET") Condition childFilter,
                  @Schema(description = "false takes children only of start rows and child rows, not of rows added because a selected row refers to them; default true") Boolean forParentRows) {}

  @Schema(description = "How SUBSET picks children: a sample, or the first limitPerParent in order")
  record ChildSelector(Rate sample,
                       List<SortKey> order,
                       Long limitPerParent) {}

  @Schema(description = "A logical key: an accepted inferred key or a manual key")
  record PlanKey(@Schema(requiredMode = REQUIRED) UUID keyId,
                 @Schema(requiredMode = REQUIRED, allowableValues = {"INFERRED", "MANUAL"}) String origin,
                 @Schema(requiredMode = REQUIRED) UUID tableId,
                 @Schema(requiredMode = REQUIRED) List<UUID> columnIds) {}

  /**
   * generation is nullable. Null selects the current structure instead of a published generation.
   */
  @Schema(description = "Masking rules to check against one source")
  record RuleChecksRequest(@Schema(requiredMode = REQUIRED, description = "Indexer source ID") UUID sourceId,
                           @Schema(requiredMode = REQUIRED, description = "From 1 to 5000 rules") List<RuleCheckItem> rules,
                           @Schema(description = "Published facts generation to check; otherwise use current structure") Long generation) {}

  /**
   * id is unique within the request and is echoed back, so a caller can match each result to its
   * rule.
   */
  record RuleCheckItem(@Schema(requiredMode = REQUIRED, description = "The caller's ID; unique in the request, sent back") String id,
                       @Schema(requiredMode = REQUIRED, description = "Indexer column ID") UUID columnId,
                       @Schema(requiredMode = REQUIRED) AlgorithmRef rule) {}

}
