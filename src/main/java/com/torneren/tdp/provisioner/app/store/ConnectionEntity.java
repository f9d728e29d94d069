package com.torneren.tdp.provisioner.app.store;

import com.torneren.tdp.dbmodel.types.TypeRule;
import com.torneren.tdp.provisioner.core.run.TargetSchemas;

import jakarta.persistence.CollectionTable;
import jakarta.persistence.Column;
import jakarta.persistence.ElementCollection;
import jakarta.persistence.Entity;
import jakarta.persistence.FetchType;
import jakarta.persistence.Id;
import jakarta.persistence.JoinColumn;
import jakarta.persistence.OrderColumn;
import jakarta.persistence.Table;

import java.time.Instant;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.TreeMap;
import java.util.UUID;

import org.hibernate.envers.Audited;

/**
 * A managed database connection. The password is stored as a secret
 * reference or sealed, never as plain text.
 */
@Entity
@Table(name = "prv_connection")
@Audited
public class ConnectionEntity {

  @Id private UUID id;

  /**
   * Connection names are unique across all roles.
   */
  @Column(nullable = false, unique = true, length = 100)
  private String name;

  /** SOURCE or TARGET — a connection is never both at once. */
  @Column(nullable = false, length = 30)
  private String role;

  /** The indexer source this source connection reads; {@code null} on a target. */
  @Column(name = "source_id")
  private UUID sourceId;

  /** The test database behind this target connection; {@code null} when not a test DB. */
  @Column(name = "test_database_source_id")
  private UUID testDatabaseSourceId;

  /**
   * Whether a test database server is indexed automatically after a run loads
   * it. On by default.
   */
  @Column(name = "scan_after_load", nullable = false)
  private boolean scanAfterLoad = true;

  @Column(nullable = false, length = Integer.MAX_VALUE)
  private String url;

  @Column(nullable = false, length = 255)
  private String username;

  /** A reference to the secret, or the sealed password — never the plain value. */
  @Column(name = "secret_ref", length = 1000)
  private String secretRef;

  @Column(nullable = false, length = 30)
  private String status;

  @Column(length = 100)
  private String engine;

  /** What this database IS, from the system catalog — not where the URL points. */
  @Column(name = "database_identity", length = 1000)
  private String databaseIdentity;

  @Column(name = "created_at", nullable = false)
  private Instant createdAt;

  @Column(name = "updated_at", nullable = false)
  private Instant updatedAt;

  /** Source schema to target schema mappings. */
  @ElementCollection(fetch = FetchType.EAGER)
  @CollectionTable(name = "prv_connection_schema", joinColumns = @JoinColumn(name = "connection_id"))
  private Set<SchemaPairValue> schemas = new HashSet<>();

  /** How source data types map to target types, as an ordered list of rules. */
  @ElementCollection(fetch = FetchType.EAGER)
  @CollectionTable(name = "prv_connection_type_rule", joinColumns = @JoinColumn(name = "connection_id"))
  @OrderColumn(name = "rule_order")
  private List<TypeRuleValue> typeRules = new ArrayList<>();

  /** Driver properties that apply to this connection. */
  @ElementCollection(fetch = FetchType.EAGER)
  @CollectionTable(name = "prv_connection_option", joinColumns = @JoinColumn(name = "connection_id"))
  private Set<OptionValue> options = new HashSet<>();

  /** The driver options sorted by key, for a stable read model. */
  public Map<String, String> getOptions() {
    // Builds a new sorted map on each call, so editing it does not change the entity.
    var values = new TreeMap<String, String>();
    options.forEach(o -> values.put(o.key(), o.value()));
    return values;
  }

  /** Replaces the options WHOLE; a missing option is removed by being omitted. */
  public void setOptions(Map<String, String> values, Instant now) {
    var next = new HashSet<OptionValue>();
    values.forEach((key, value) -> next.add(new OptionValue(key, value)));
    // An identical option set writes nothing and leaves updatedAt unchanged.
    if (next.equals(options)) return;
    options.clear();
    options.addAll(next);
    updatedAt = now;
  }

  /** Rules in application order. */
  public List<TypeRule> getTypeRules() {
    // Order follows the rule_order column.
    return typeRules.stream().map(TypeRuleValue::rule).toList();
  }

  /** Replaces the rule set WHOLE. */
  public void setTypeRules(List<TypeRule> rules, Instant now) {
    // Compared in order: the same rules in a different order count as a change.
    if (rules.equals(getTypeRules())) return;
    typeRules.clear();
    rules.forEach(rule -> typeRules.add(new TypeRuleValue(rule)));
    updatedAt = now;
  }

  protected ConnectionEntity() {}

  public ConnectionEntity(UUID id, String name, String role, UUID sourceId,
      String url, String username, String secretRef, Instant now) {
    this.id = id;
    this.name = name;
    this.role = role;
    this.sourceId = sourceId;
    this.url = url;
    this.username = username;
    this.secretRef = secretRef;
    // New connections start ACTIVE. Engine and database identity stay null until a session is
    // observed.
    this.status = "ACTIVE";
    this.createdAt = now;
    this.updatedAt = now;
  }

  public UUID getId() {
    return id;
  }

  public String getName() {
    return name;
  }

  public String getRole() {
    return role;
  }

  public UUID getSourceId() {
    return sourceId;
  }

  public UUID getTestDatabaseSourceId() {
    return testDatabaseSourceId;
  }

  public void setTestDatabaseSourceId(UUID sourceId, Instant now) {
    // Setting the same value, including null to null, leaves updatedAt unchanged.
    if (Objects.equals(sourceId, this.testDatabaseSourceId)) return;
    this.testDatabaseSourceId = sourceId;
    this.updatedAt = now;
  }

  /** Whether the indexer scans a loaded test database server right away. */
  public boolean isScanAfterLoad() {

    return scanAfterLoad;
  }

  public void setScanAfterLoad(boolean scanAfterLoad, Instant now) {
    if (scanAfterLoad == this.scanAfterLoad) return;
    this.scanAfterLoad = scanAfterLoad;
    this.updatedAt = now;
  }

  public String getUrl() {
    return url;
  }

  public String getUsername() {
    return username;
  }

  public String getSecretRef() {
    return secretRef;
  }

  public String getStatus() {
    return status;
  }

  public String getEngine() {
    return engine;
  }

  public String getDatabaseIdentity() {
    return databaseIdentity;
  }

  public Instant getCreatedAt() {
    return createdAt;
  }

  public Instant getUpdatedAt() {
    return updatedAt;
  }

  /**
   * A null argument keeps the current value. Unlike the setters, updatedAt always moves, even when
   * nothing changed.
   */
  public void update(String url, String username, String secretRef, String status, Instant now) {
    if (url != null) this.url = url;
    if (username != null) this.username = username;
    if (secretRef != null) this.secretRef = secretRef;
    if (status != null) this.status = status;
    this.updatedAt = now;
  }

  public TargetSchemas getSchemas() {
    // Sorted by source schema so the HashSet's iteration order never reaches callers.
    return TargetSchemas.of(schemas.stream().map(SchemaPairValue::pair)
        .sorted(Comparator.comparing(TargetSchemas.Pair::source))
        .toList());
  }

  /** Replaces the mapping WHOLE. */
  public void setSchemas(List<TargetSchemas.Pair> pairs, Instant now) {
    // Duplicate pairs collapse into one entry.
    var next = new HashSet<SchemaPairValue>();
    for (TargetSchemas.Pair p : pairs) next.add(new SchemaPairValue(p));
    if (next.equals(schemas)) return;
    schemas.clear();
    schemas.addAll(next);
    updatedAt = now;
  }

  /** Records what a freshly opened session found. A no-op when nothing changed. */
  public void observed(String engine, String identity, Instant now) {
    // Skipped only when both engine and identity are unchanged.
    if (Objects.equals(engine, this.engine) && Objects.equals(identity, this.databaseIdentity)) return;
    this.engine = engine;
    this.databaseIdentity = identity;
    this.updatedAt = now;
  }

  public boolean active() {

    // Only the exact status "ACTIVE" counts as active.
    return "ACTIVE".equals(status);
  }
}
