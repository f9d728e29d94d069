package com.torneren.tdp.provisioner.app.service;

import com.torneren.tdp.dbmodel.engine.DatabaseIdentity;
import com.torneren.tdp.dbmodel.types.TypeRule;
import com.torneren.tdp.jdbc.PasswordSeal;
import com.torneren.tdp.provisioner.app.store.Actor;
import com.torneren.tdp.provisioner.app.store.ConnectionEntity;
import com.torneren.tdp.provisioner.app.store.Repositories;
import com.torneren.tdp.provisioner.app.store.RevisionActor;
import com.torneren.tdp.provisioner.app.store.TargetLockEntity;
import com.torneren.tdp.provisioner.core.crossengine.TypeChoice;
import com.torneren.tdp.provisioner.core.ports.SourceException;
import com.torneren.tdp.provisioner.core.ports.StructureSource;
import com.torneren.tdp.provisioner.core.run.TargetSchemas;
import com.torneren.tdp.provisioner.spi.ConnectionOption;
import com.torneren.tdp.provisioner.spi.ServerFacts;
import com.torneren.tdp.provisioner.spi.types.TypeDialect;

import java.sql.SQLException;
import java.time.Clock;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.regex.Pattern;

import org.springframework.dao.DataIntegrityViolationException;
import org.springframework.stereotype.Service;
import org.springframework.transaction.support.TransactionTemplate;

/**
 * Registered databases and their identity. A connection stores a secret
 * reference, not the typed password itself; sources are opened read-only. The
 * database identity observed from the server is stored so that a connection
 * that later reaches a different database is caught.
 */
@Service
public class ConnectionService {

  /**
   * One leading letter or digit, then up to 99 more characters, so 1 to 100 in all: "db-1" passes,
   * "_db" and "" do not.
   */
  private static final Pattern NAME = Pattern.compile("[A-Za-z0-9][A-Za-z0-9_.-]{0,99}");

  /** Longest accepted user name. */
  private static final int MAX_USER = 255;
  /** Largest number of pairs in a schema map. */
  static final int MAX_SCHEMA_PAIRS = 200;

  private final Repositories.Connections connections;
  private final Databases databases;
  private final Repositories.TargetLocks targetLocks;
  private final TransactionTemplate tx;
  private final Clock clock;
  private final SecretFiles secrets;
  private final StructureSource structures;

  public ConnectionService(
      Repositories.Connections connections,
      Databases databases,
      TransactionTemplate tx,
      Clock clock,
      Repositories.TargetLocks targetLocks,
      SecretFiles secrets,
      StructureSource structures) {
    this.connections = connections;
    this.structures = structures;
    this.secrets = secrets;
    this.databases = databases;
    this.tx = tx;
    this.clock = clock;
    this.targetLocks = targetLocks;
  }

  /**
   * The form's secret choice resolved to what a connection stores: a typed
   * password is sealed, a reference is kept as given, and giving both is refused.
   */
  public String secret(String reference, String typedSecret) {
    // A blank reference counts as none, but a typed password only counts as none when empty, so a
    // password of spaces is sealed.
    boolean referenced = reference != null && !reference.isBlank();
    boolean typed = typedSecret != null && !typedSecret.isEmpty();
    if (referenced && typed) {
      throw ProvisionerException.invalid("Give either a password or a secret reference");
    }
    if (typed) {
      return secrets.seal(typedSecret);
    }
    // A sealed value is refused as a reference, so it can only get stored by passing through the
    // typed-password path.
    if (referenced && PasswordSeal.isSealed(reference)) {
      // A sealed value is not accepted as a reference.
      throw ProvisionerException.invalid("A secret reference is file: and an absolute path");
    }
    // Neither given yields null: the connection is stored without a secret.
    return referenced ? reference : null;
  }

  public ConnectionEntity create(
      String name, String role, UUID tdpSourceId, String url, String user, String secretRef, Actor auditActor
  ) {
    return create(name, role, tdpSourceId, url, user, secretRef, List.of(), auditActor);
  }

  public ConnectionEntity create(
      String name,
      String role,
      UUID tdpSourceId,
      String url,
      String user,
      String secretRef,
      List<TargetSchemas.Pair> schemaPairs,
      Actor auditActor
  ) {
    return create(name, role, tdpSourceId, url, user, secretRef, schemaPairs, List.of(), auditActor).connection();
  }

  /** The saved connection plus any non-blocking type-rule configuration warnings. */
  public record SavedConnection(ConnectionEntity connection, List<String> typeRuleWarnings) {
    /**
     * List.copyOf makes the warnings unmodifiable and refuses a null list or null element.
     */
    public SavedConnection {
      typeRuleWarnings = List.copyOf(typeRuleWarnings);
    }
  }

  public SavedConnection create(
      String name,
      String role,
      UUID tdpSourceId,
      String url,
      String user,
      String secretRef,
      List<TargetSchemas.Pair> schemaPairs,
      List<TypeRule> typeRules,
      Actor auditActor
  ) {
    if (name == null || !NAME.matcher(name).matches()) {
      throw ProvisionerException.invalid("A name has 1 to 100 letters, digits, '.', '_' or '-'");
    }
    // Locale.ROOT keeps upper-casing independent of the server locale, so "source" always becomes
    // "SOURCE".
    String upperRole = role == null ? "" : role.toUpperCase(Locale.ROOT);
    if (!upperRole.equals("SOURCE") && !upperRole.equals("TARGET")) {
      throw ProvisionerException.invalid("role must be SOURCE or TARGET");
    }
    // A SOURCE must have the indexer source ID and a TARGET must not; both mismatches fail here.
    if (upperRole.equals("SOURCE") != (tdpSourceId != null)) {
      throw ProvisionerException.invalid(
          "A SOURCE connection needs the indexer source ID; a TARGET connection has none"
      );
    }
    checkUser(user);
    if (secretRef != null) {
      secrets.checkStored(secretRef);
    }
    // Only a TARGET maps schemas; without pairs the map is the same-name default.
    TargetSchemas schemas = schemas(upperRole, schemaPairs);
    List<TypeRule> accepted = typeRules(upperRole, typeRules);

    // Checked before the database is opened; an integrity violation at save time is still reported
    // below as DUPLICATE_CONNECTION.
    if (connections.findByName(name).isPresent()) {
      throw new ProvisionerException("DUPLICATE_NAME", "A connection named " + name + " exists");
    }
    var connection = new ConnectionEntity(
        UUID.randomUUID(), name, upperRole, tdpSourceId, url, user, secretRef, clock.instant());
    connection.setSchemas(schemas.pairs(), clock.instant());
    // The server facts are read before the transaction: they validate the type
    // rules, collect their warnings and give the database identity.
    ArrayList<String> warnings = new ArrayList<>();
    // Probing throws on an invalid type rule, so nothing is saved; soft problems land in warnings.
    var facts = probe(connection, accepted, warnings);
    connection.setTypeRules(accepted, clock.instant());
    // A target's identity keys its lock row, so an inexact identity cannot be accepted.
    if (upperRole.equals("TARGET") && !facts.identity().exact()) {
      throw new ProvisionerException(
          "TARGET_IDENTITY_NOT_EXACT", "A target needs its real database identity");
    }
    // The identity must be stored before checkRoles, which compares getDatabaseIdentity against
    // other rows.
    connection.observed(facts.engine(), facts.identity().toString(), clock.instant());
    checkRoles(connection);
    try {
      ConnectionEntity saved = RevisionActor.as(auditActor, () ->
          tx.execute(
              status -> {
                // The lock row is keyed by the target's database identity; an existing one is
                // reused, not inserted again.
                if (upperRole.equals("TARGET")
                    && !targetLocks.existsById(connection.getDatabaseIdentity())) {
                  targetLocks.saveAndFlush(
                      new TargetLockEntity(connection.getDatabaseIdentity()));
                }
                // Flushing sends the inserts within this call, so an integrity violation is raised
                // inside the try and mapped below.
                return connections.saveAndFlush(connection);
              }
          ));
      return new SavedConnection(saved, warnings);
    } catch (DataIntegrityViolationException ex) {
      throw new ProvisionerException(
          "DUPLICATE_CONNECTION", "The connection name or target database is already registered");
    }
  }

  public void delete(UUID id, Actor auditActor) {
    RevisionActor.as(auditActor, () ->
    tx.execute(
        status -> {
          // Lock the row first so used() and delete() see the same state.
          ConnectionEntity connection = connections.lock(id)
              .orElseThrow(() -> ProvisionerException.notFound("Connection"));
          if (connections.used(id)) {
            throw new ProvisionerException(
                "CONNECTION_IN_USE",
                "Connection "
                    + connection.getName()
                    + " has runs or value reads, so it keeps its history. Disable it instead."
            );
          }
          connections.delete(connection);
          return null;
        }
    ));
  }

  public ConnectionEntity update(UUID id, String url, String user, String secretRef, String status, Actor auditActor) {
    return update(id, url, user, secretRef, status, null, null, null, auditActor);
  }

  public ConnectionEntity update(
      UUID id,
      String url,
      String user,
      String secretRef,
      String status,
      List<TargetSchemas.Pair> schemaPairs,
      UUID testDatabaseSourceId,
      Boolean scanAfterLoad,
      Actor auditActor
  ) {
    return update(
        id, url, user, secretRef, status, schemaPairs, testDatabaseSourceId, scanAfterLoad, null, auditActor)
        .connection();
  }

  public SavedConnection update(
      UUID id,
      String url,
      String user,
      String secretRef,
      String status,
      List<TargetSchemas.Pair> schemaPairs,
      UUID testDatabaseSourceId,
      Boolean scanAfterLoad,
      List<TypeRule> typeRules,
      Actor auditActor
  ) {
    return update(
        id, url, user, secretRef, status, schemaPairs, testDatabaseSourceId, scanAfterLoad, typeRules, null, auditActor
    );
  }

  public SavedConnection update(
      UUID id,
      String url,
      String user,
      String secretRef,
      String status,
      List<TargetSchemas.Pair> schemaPairs,
      UUID testDatabaseSourceId,
      Boolean scanAfterLoad,
      List<TypeRule> typeRules,
      Map<String, String> driverSettings,
      Actor auditActor
  ) {
    // Throws notFound for an unknown id before any field is checked.
    var existing = get(id);
    // An omitted map keeps the stored options.
    if (driverSettings != null) {
      existing.setOptions(setOptions(existing, driverSettings), clock.instant());
    }
    // null = leave unchanged.
    TargetSchemas schemas = schemaPairs == null ? null : schemas(existing.getRole(), schemaPairs);
    // Likewise an empty rule list clears the stored rules, while null keeps them.
    List<TypeRule> accepted = typeRules == null ? existing.getTypeRules() : typeRules(existing.getRole(), typeRules);
    // The test database settings belong to a TARGET only.
    if ((testDatabaseSourceId != null || scanAfterLoad != null)
        && !"TARGET".equals(existing.getRole())) {
      throw ProvisionerException.invalid("Only a TARGET connection has a test database source");
    }
    // Read before the update below can touch the entity, so the probe is compared with the stored
    // identity.
    String before = existing.getDatabaseIdentity();
    if (user != null) {
      checkUser(user);
    }
    if (secretRef != null) {
      secrets.checkStored(secretRef);
    }
    // Exact, case-sensitive values; unlike role, status is not upper-cased.
    if (status != null && !status.equals("ACTIVE") && !status.equals("DISABLED")) {
      throw ProvisionerException.invalid("status must be ACTIVE or DISABLED");
    }
    existing.update(url, user, secretRef, status, clock.instant());
    if (schemas != null) {
      existing.setSchemas(schemas.pairs(), clock.instant());
    }
    if (testDatabaseSourceId != null) {
      existing.setTestDatabaseSourceId(testDatabaseSourceId, clock.instant());
    }
    if (scanAfterLoad != null) {
      existing.setScanAfterLoad(scanAfterLoad, clock.instant());
    }
    // Re-activating also re-probes, so a disabled connection now reaching another database fails
    // before it is active again.
    boolean identityAffected = url != null || user != null || secretRef != null
        || "ACTIVE".equals(status);
    // The database is opened only when the identity may have changed or new rules
    // need validating; it must still be the same database.
    var warnings = new ArrayList<String>();
    // Clearing the rules with an empty list does not open the database; only non-empty new rules
    // need the dialect.
    var facts = (identityAffected || (typeRules != null && !accepted.isEmpty()))
        ? probe(existing, accepted, warnings)
        : null;
    if (facts != null) {
      // A connection with no stored identity fails here, since a null identity never matches.
      requireIdentity(before, facts);
    }
    if (identityAffected) {
      // facts is non-null here: the probe above ran.
      existing.observed(facts.engine(), facts.identity().toString(), clock.instant());
      checkRoles(existing);
    }
    if (typeRules != null) {
      existing.setTypeRules(accepted, clock.instant());
    }
    // The lambda parameter is named status_ because Java does not let it reuse the name of the
    // status parameter.
    return new SavedConnection(
        RevisionActor.as(auditActor, () -> tx.execute(
            status_ -> connections.save(existing)
        )),
        warnings);
  }

  /** One engine option's effective value — the stored choice, else the default. */
  public record OptionSetting(ConnectionOption option, String value) {}

  /** A connection's own settings, in the order the engine announces them. */
  public List<OptionSetting> options(ConnectionEntity connection) {
    List<ConnectionOption> announced = databases.options(connection.getEngine());
    // Fills every announced option missing from the stored overrides with its default.
    Map<String, String> effective = ConnectionOption.effective(announced, connection.getOptions());
    return announced.stream()
        .map(option -> new OptionSetting(option, effective.get(option.key())))
        .toList();
  }

  /**
   * Stores a partial change: a given option takes the value, an omitted one keeps
   * what the connection has. The stored map holds the overrides only; a value
   * equal to the engine's default is not stored.
   */
  private Map<String, String> setOptions(ConnectionEntity connection, Map<String, String> given) {
    List<ConnectionOption> announced = databases.options(connection.getEngine());
    // Works on a copy; an unknown key or rejected value throws before anything is returned, so a
    // partial change is never stored.
    var stored = new HashMap<>(connection.getOptions());
    given.forEach((key, value) -> {
      var option = announced.stream()
          .filter(o -> o.key().equals(key))
          .findFirst()
          .orElseThrow(() -> new ProvisionerException(
              "INVALID_OPTION", "This connection has no option " + key));
      if (!option.accepts(value)) {
        throw new ProvisionerException("INVALID_OPTION", "The option " + key + " does not take this value");
      }
      if (value.equals(option.defaultValue())) {
        // Storing the default would pin it: a later default change must reach this connection.
        stored.remove(key);
      } else {
        stored.put(key, value);
      }
    });
    return stored;
  }

  /**
   * A wrongly written or incomplete map is a request mistake. Building the
   * {@link TargetSchemas} is the whole validation.
   */
  private static TargetSchemas schemas(String role, List<TargetSchemas.Pair> pairs) {
    // An empty list is accepted for either role and means the same-name default.
    if (pairs == null || pairs.isEmpty()) {
      return TargetSchemas.SAME;
    }
    // A SOURCE has no target to map onto.
    if (!"TARGET".equals(role)) {
      throw new ProvisionerException("INVALID_SCHEMA_MAP", "Only a TARGET connection can map schemas");
    }
    // The size cap is checked before the pairs are built.
    if (pairs.size() > MAX_SCHEMA_PAIRS) {
      throw new ProvisionerException(
          "INVALID_SCHEMA_MAP", "A schema map has at most " + MAX_SCHEMA_PAIRS + " pairs");
    }
    try {
      return TargetSchemas.of(pairs);
    } catch (IllegalArgumentException | NullPointerException ex) {
      throw new ProvisionerException(
          "INVALID_SCHEMA_MAP",
          ex instanceof NullPointerException ? "A schema pair needs a source and a target schema" : ex.getMessage());
    }
  }

  /**
   * A non-empty list on a SOURCE is a request mistake. A null or empty list
   * means no rules.
   */
  private static List<TypeRule> typeRules(String role, List<TypeRule> rules) {
    if (rules == null || rules.isEmpty()) {
      return List.of();
    }
    if (!"TARGET".equals(role)) {
      throw new ProvisionerException("TYPE_RULE_INVALID", "Only a TARGET connection can map types");
    }
    return List.copyOf(rules);
  }

  /** The refusal for rule {@code index}, named by its 1-based position. */
  public static ProvisionerException invalidTypeRule(int index, String reason) {
    // The index is 0-based; index 0 is reported as "Type rule 1.".
    return new ProvisionerException("TYPE_RULE_INVALID", "Type rule " + (index + 1) + ". " + reason);
  }

  public ServerFacts probe(ConnectionEntity connection) {
    // The unmodifiable warnings list is never written: with no rules no warning is added.
    return probe(connection, List.of(), List.of());
  }

  /**
   * Opens the connection once and collects its facts. Each type rule is checked
   * against the engine's dialect: an invalid rule is refused, a rule with a soft
   * problem adds a warning.
   */
  private ServerFacts probe(
      ConnectionEntity connection, List<TypeRule> rules, List<String> warnings) {
    // A failure to open arrives as a ProvisionerException; the session is closed by the try block
    // on every path.
    var opened = databases.open(connection);
    try (var session = opened.session()) {
      var facts = opened.connector().probe(session);
      if (!rules.isEmpty()) {
        // The dialect is read only when there are rules to check.
        TypeDialect dialect = opened.connector().dialect(session);
        for (int index = 0; index < rules.size(); index++) {
          try {
            Optional<String> warning = TypeChoice.validate(rules.get(index), dialect);
            if (warning.isPresent()) {
              // Same "Type rule N." prefix and 1-based numbering as invalidTypeRule.
              warnings.add("Type rule " + (index + 1) + ". " + warning.get());
            }
          } catch (IllegalArgumentException invalid) {
            throw invalidTypeRule(index, invalid.getMessage());
          }
        }
      }
      return facts;
    }
  }

  /**
   * Opens one connection from a form that was never saved and closes it again,
   * reading nothing. A failure to open surfaces from {@link Databases#connect}.
   */
  public void test(String url, String user, String secretRef) {
    checkUser(user);
    if (secretRef != null) {
      secrets.checkStored(secretRef);
    }
    // Id and role are never read by this path.
    var candidate = new ConnectionEntity(
        UUID.randomUUID(), "settings", "SOURCE", null, url, user, secretRef, clock.instant());
    try {
      var connection = databases.connect(candidate);
      if (connection != null) {
        connection.close();
      }
    } catch (SQLException unreachable) {
      // A failure to close the opened connection is ignored.
    }
  }

  public ServerFacts probe(UUID id, Actor auditActor) {
    // The database is opened outside any transaction; only storing the facts runs in one.
    var facts = probe(get(id));
    observed(id, facts, auditActor);
    return facts;
  }

  /**
   * Stores freshly opened facts, but only when they still name the same database
   * as stored; otherwise it fails instead of silently repointing. A no-op for no
   * facts.
   */
  public void observed(
      UUID id, ServerFacts facts, Actor auditActor) {
    if (facts == null) {
      return;
    }
    RevisionActor.as(auditActor, () -> tx.execute(status -> {
      // The row can be deleted between the probe and this lookup; orElseThrow then fails without a
      // not-found code.
      var connection = connections.findById(id).orElseThrow();
      String before = connection.getDatabaseIdentity();
      requireIdentity(before, facts);
      connection.observed(facts.engine(), facts.identity().toString(), clock.instant());
      return before;
    }));
  }

  public ConnectionEntity get(UUID id) {
    return connections
        .findById(id)
        .orElseThrow(() -> ProvisionerException.notFound("Connection"));
  }

  /**
   * Resolves a stored reference to a usable connection: of the expected role and
   * active. A null id is a caller error.
   */
  public ConnectionEntity active(UUID id, String role) {
    if (id == null) {
      throw ProvisionerException.invalid("A " + role.toLowerCase() + " connection is missing");
    }
    var found = get(id);
    // Exact comparison: the role must be passed upper-case, as stored.
    if (!found.getRole().equals(role)) {
      throw ProvisionerException.invalid(
          "Connection " + found.getName() + " is not a " + role);
    }
    if (!found.active()) {
      throw new ProvisionerException(
          "CONNECTION_DISABLED", "Connection " + found.getName() + " is disabled");
    }
    return found;
  }

  public List<ConnectionEntity> list() {
    return connections.findAllByOrderByNameAsc();
  }

  /** The database identities of the SOURCE connections; rows without one are left out. */
  public List<String> sourceIdentities() {
    return connections.findByRole("SOURCE").stream()
        .map(ConnectionEntity::getDatabaseIdentity)
        .filter(Objects::nonNull)
        .toList();
  }

  /** The indexer's source identities; its failures keep their codes, as in the other services. */
  private Set<DatabaseIdentity> indexedIdentities() {
    try {
      return structures.sourceIdentities();
    } catch (SourceException e) {
      throw new ProvisionerException(e.code(), e.getMessage());
    }
  }

  /**
   * A target must not be a scanned source, must be the only target of its
   * database, and no database is registered under both roles.
   */
  private void checkRoles(ConnectionEntity connection) {
    // Identities are compared as strings, the form in which connections store them.
    if (connection.getRole().equals("TARGET")
        && indexedIdentities().stream()
            .anyMatch(i -> i.toString().equals(connection.getDatabaseIdentity()))) {
      throw new ProvisionerException(
          "TARGET_IS_SOURCE",
          "This database is a source the indexer scans; a target must be another database"
      );
    }
    // Reads every connection; the row itself and a row without identity never conflict.
    for (ConnectionEntity other : connections.findAll()) {
      if (other.getId().equals(connection.getId())
          || connection.getDatabaseIdentity() == null
          || !connection.getDatabaseIdentity().equals(other.getDatabaseIdentity())) {
        continue;
      }
      // Two SOURCE connections may share a database; only a second TARGET or a mixed pair is
      // refused.
      if (connection.getRole().equals("TARGET") && other.getRole().equals("TARGET")) {
        throw new ProvisionerException(
            "DUPLICATE_TARGET", "This target database already has a connection");
      }
      if (!other.getRole().equals(connection.getRole())) {
        throw new ProvisionerException(
            "DATABASE_ROLE_CONFLICT",
            "The database of "
                + connection.getName()
                + " is registered as "
                + other.getRole()
                + " "
                + other.getName()
        );
      }
    }
  }

  // Shared by the create, probe and update paths so they agree on "a different database".
  static void requireIdentity(String before, ServerFacts facts) {
    // A null stored identity always fails, as does any other string.
    if (before != null && before.equals(facts.identity().toString())) {
      return;
    }
    throw new ProvisionerException(
        "DATABASE_IDENTITY_CHANGED",
        "The connection reaches a different database; register a new connection"
    );
  }

  /** A user must be given and not longer than {@link #MAX_USER}. */
  private static void checkUser(String user) {
    // The length is counted in Java chars, so a character outside the BMP counts twice.
    if (user == null || user.isBlank()) {
      throw ProvisionerException.invalid("user is missing");
    }
    if (user.length() > MAX_USER) {
      throw ProvisionerException.invalid("user has more than " + MAX_USER + " characters");
    }
  }
}
