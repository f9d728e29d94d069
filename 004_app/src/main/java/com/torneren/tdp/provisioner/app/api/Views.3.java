package com.torneren.tdp.provisioner.app.api;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.torneren.tdp.jdbc.PasswordSeal;
import com.torneren.tdp.provisioner.app.service.ConnectionService;
import com.torneren.tdp.provisioner.app.service.ProvisionerException;
import com.torneren.tdp.provisioner.app.store.ConnectionEntity;
import com.torneren.tdp.provisioner.spi.ConnectionOption;
import com.torneren.tdp.provisioner.spi.ServerFacts;
import io.swagger.v3.oas.annotations.media.Schema;

import java.time.Instant;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * Request and response bodies of the provisioner API. The records only convert between store or
 * connector types and JSON; the service does the validation.
 */
final class Views {

    /**
     * A response view. It never carries a typed password, and it carries neither the sealed form
     * of one.
     */
    @Schema(description = "A database the provisioner reads (SOURCE) or writes (TARGET)")
    record Connection(
            @Schema(requiredMode = Schema.RequiredMode.REQUIRED) UUID id,
            @Schema(requiredMode = Schema.RequiredMode.REQUIRED, example = "CORE_BANKING_CLONE")
            String name,
            @Schema(requiredMode = Schema.RequiredMode.REQUIRED, allowableValues = {"SOURCE", "TARGET"})
            String role,
            @Schema(nullable = true, description = "Indexer source ID; only for SOURCE")
            UUID sourceId,
            @Schema(requiredMode = Schema.RequiredMode.REQUIRED,
                    description = "JDBC URL passed to the driver. Supply credentials separately.")
            String url,
            @Schema(requiredMode = Schema.RequiredMode.REQUIRED)
            String user,
            @Schema(nullable = true, description = "Secret file with the password, file: and an absolute path; null when the password was typed")
            String secretRef,
            @Schema(requiredMode = Schema.RequiredMode.REQUIRED,
                    description = "Whether the password was typed and is stored encrypted. It is never returned.")
            boolean storedPassword,
            @Schema(requiredMode = Schema.RequiredMode.REQUIRED, allowableValues = {"ACTIVE", "DISABLED"})
            String status,
            @Schema(nullable = true, description = "Engine of the connector, from the last time it was opened")
            String engine,
            @Schema(nullable = true, description = "The identity the database reported, such as its system identifier")
            String databaseIdentity,
            @Schema(requiredMode = Schema.RequiredMode.REQUIRED)
            Instant createdAt,
            @Schema(requiredMode = Schema.RequiredMode.REQUIRED)
            Instant updatedAt,
            @Schema(requiredMode = Schema.RequiredMode.REQUIRED,
                    description = "TARGET only: where source schemas are written, ordered by source schema. "
                            + "A schema without a pair keeps its name.")
            List<SchemaPair> schemaMap,
            @Schema(description = "TARGET only. The first matching type rule wins.")
            List<TypeRuleView> typeRules,
            @Schema(nullable = true, description = "TARGET only: the indexer test database source that "
                    + "scans this database after each load, for the comparison with the source")
            UUID testDatabaseSourceId,
            @Schema(requiredMode = Schema.RequiredMode.REQUIRED,
                    description = "TARGET only: whether a successful load starts the background scan of the "
                            + "test database source")
            boolean scanAfterLoad,
            @Schema(requiredMode = Schema.RequiredMode.REQUIRED,
                    description = "The options the engine of this database offers, with their values on this "
                            + "connection. Empty until the connection was opened once and for an engine without "
                            + "options.")
            List<ConnectionOptionView> options,
            @Schema(description = "Warnings from type rule validation when a connection was saved")
            @JsonInclude(JsonInclude.Include.NON_EMPTY)
            List<String> typeRuleWarnings) {

        // options must not be null, because it is streamed. typeRuleWarnings may be null or empty;
        // either way the field is left out of the JSON by its NON_EMPTY rule.
        static Connection of(ConnectionEntity c, List<ConnectionService.OptionSetting> options,
                             List<String> typeRuleWarnings) {
            // The secretRef column holds either a secret file reference or a sealed typed
            // password. A sealed value is blanked to null, and the same isSealed check sets
            // storedPassword. So a client sees storedPassword true with secretRef null, or false
            // with the reference as stored.
            return new Connection(c.getId(), c.getName(), c.getRole(), c.getSourceId(), c.getUrl(),
                    c.getUsername(), PasswordSeal.isSealed(c.getSecretRef()) ? null : c.getSecretRef(),
                    PasswordSeal.isSealed(c.getSecretRef()), c.getStatus(), c.getEngine(), c.getDatabaseIdentity(),
                    c.getCreatedAt(), c.getUpdatedAt(), SchemaPair.of(c.getSchemas()),
                    c.getTypeRules().stream().map(TypeRuleView::of).toList(),
                    c.getTestDatabaseSourceId(), c.isScanAfterLoad(),
                    options.stream().map(ConnectionOptionView::of).toList(), typeRuleWarnings);
        }
    }

    /**
     * One option of the engine's connector, joined with the value this connection uses.
     */
    @Schema(description = "A setting of a connection that the connector of its engine announces. "
            + "A client renders the options it receives; it needs no knowledge of the engine.")
    record ConnectionOptionView(
            @Schema(requiredMode = Schema.RequiredMode.REQUIRED,
                    description = "Stable name of the option", example = "keepFirstPlan")
            String key,
            @Schema(requiredMode = Schema.RequiredMode.REQUIRED,
                    description = "BOOLEAN takes the values true and false", allowableValues = {"BOOLEAN"})
            String kind,
            @Schema(requiredMode = Schema.RequiredMode.REQUIRED, description = "A few words for the control")
            String label,
            @Schema(requiredMode = Schema.RequiredMode.REQUIRED,
                    description = "What the option does and when to change it")
            String description,
            @Schema(requiredMode = Schema.RequiredMode.REQUIRED, example = "true")
            String defaultValue,
            @Schema(requiredMode = Schema.RequiredMode.REQUIRED,
                    description = "The value this connection uses", example = "true")
            String value) {

        static ConnectionOptionView of(ConnectionService.OptionSetting setting) {
            ConnectionOption option = setting.option();
            // kind is sent as the enum constant name, so renaming a constant changes the API
            // value.
            return new ConnectionOptionView(option.key(), option.kind().name(), option.label(),
                    option.description(), option.defaultValue(), setting.value());
        }
    }

    /**
     * One entry of UpdateConnection.options; values are strings whatever the option kind.
     */
    @Schema(description = "A new value of a connection option")
    record ConnectionOptionValue(
            @Schema(requiredMode = Schema.RequiredMode.REQUIRED, maxLength = 100, example = "keepFirstPlan")
            String key,
            @Schema(requiredMode = Schema.RequiredMode.REQUIRED, maxLength = 100, example = "false")
            String value) {

        /** A missing list stays null; an entry without a key or a value is rejected. */
        static Map<String, String> values(List<ConnectionOptionValue> options) {
            // A null list gives null rather than an empty map, so the caller can tell an absent
            // field from an empty one.
            if (options == null) {
                return null;
            }
            // The map keeps the order of the request. If a key is listed twice, the later value
            // wins, but the key keeps the position of its first entry.
            var values = new LinkedHashMap<String, String>();
            for (var option : options) {
                // The check runs before anything is put, entry by entry. A bad entry anywhere
                // fails the whole list; no partial map is returned.
                if (option == null || option.key() == null || option.value() == null) {
                    throw new ProvisionerException("INVALID_OPTION", "An option needs a key and a value");
                }
                values.put(option.key(), option.value());
            }
            return values;
        }
    }

    /**
     * Only one of secretRef and password is meant to carry the credential; both are nullable here,
     * so the rule is left to the service.
     */
    @Schema(description = "A new connection. The provisioner opens it once to read its engine and identity.")
    record CreateConnection(
            @Schema(requiredMode = Schema.RequiredMode.REQUIRED, example = "CORE_BANKING_CLONE")
            String name,
            @Schema(requiredMode = Schema.RequiredMode.REQUIRED, allowableValues = {"SOURCE", "TARGET"})
            String role,
            @Schema(nullable = true, description = "Indexer source ID; required for SOURCE, empty for TARGET")
            UUID sourceId,
            @Schema(requiredMode = Schema.RequiredMode.REQUIRED,
                    example = "jdbc:postgresql://clone-db:5432/core",
                    description = "JDBC URL passed to the driver. Supply credentials separately.")
            String url,
            @Schema(requiredMode = Schema.RequiredMode.REQUIRED, example = "tdp_provision")
            String user,
            @Schema(nullable = true, example = "file:/run/secrets/connections/core-clone",
                    description = "Secret file with the password")
            String secretRef,
            @Schema(nullable = true,
                    accessMode = Schema.AccessMode.WRITE_ONLY,
                    format = "password",
                    description = "The database password, typed by a person, instead of secretRef. It is stored "
                            + "encrypted with the provisioner's password key and never returned.")
            String password,
            @Schema(nullable = true,
                    description = "TARGET only: up to 200 source schemas written to other target schemas. "
                            + "Each source and each target schema once, no pair to itself.")
            List<SchemaPair> schemaMap,
            @Schema(nullable = true, description = "TARGET only. Ordered type rules.")
            List<TypeRuleView> typeRules) {
    }

    /**
     * Every field is nullable, and null means unchanged. scanAfterLoad is a boxed Boolean so that
     * absent can be told apart from false.
     */
    @Schema(description = "Changes to a connection; empty fields stay. A changed address is opened again.")
    record UpdateConnection(
            @Schema(nullable = true, description = "New JDBC URL passed to the driver")
            String url,
            @Schema(nullable = true) String user,
            @Schema(nullable = true)  String secretRef,
            @Schema(nullable = true,
                    accessMode = Schema.AccessMode.WRITE_ONLY,
                    format = "password",
                    description = "The database password, typed by a person, instead of secretRef. It is stored "
                            + "encrypted with the provisioner's password key and never returned.")
            String password,
            @Schema(nullable = true, allowableValues = {"ACTIVE", "DISABLED"})
            String status,
            @Schema(nullable = true, description = "TARGET only: the new schema map of up to 200 pairs; "
                    + "empty removes every pair, absent keeps it. Runs keep the map they were started with.")
            List<SchemaPair> schemaMap,
            @Schema(description = "TARGET only. The first matching type rule wins.")
            List<TypeRuleView> typeRules,
            @Schema(nullable = true, description = "TARGET only: the indexer test database source that "
                    + "scans this database after each load; absent keeps it")
            UUID testDatabaseSourceId,
            @Schema(nullable = true, description = "TARGET only: whether a successful load starts the "
                    + "background scan of the test database; absent keeps it")
            Boolean scanAfterLoad,
            @Schema(nullable = true, description = "New values of options this connection offers; an "
                    + "option that is not listed keeps its value")
            List<ConnectionOptionValue> options) {
    }

    /**
     * Read-only facts from opening a database; nothing here is stored by the record itself.
     */
    @Schema(description = "What a database reports about itself")
    record Probe(
            @Schema(requiredMode = Schema.RequiredMode.REQUIRED) String engine,
            @Schema(requiredMode = Schema.RequiredMode.REQUIRED) String version,
            @Schema(requiredMode = Schema.RequiredMode.REQUIRED) int majorVersion,
            @Schema(requiredMode = Schema.RequiredMode.REQUIRED) String user,
            @Schema(requiredMode = Schema.RequiredMode.REQUIRED) String databaseIdentity,
            @Schema(requiredMode = Schema.RequiredMode.REQUIRED,
                    description = "Capabilities of the connector for this server and user")
            List<String> capabilities,
            @Schema(requiredMode = Schema.RequiredMode.REQUIRED, description = "Codes of reduced capabilities")
            List<String> warnings,
            @Schema(requiredMode = Schema.RequiredMode.REQUIRED) int maxKeysPerQuery,
            @Schema(requiredMode = Schema.RequiredMode.REQUIRED) int maxRowsPerWrite) {

        static Probe of(ServerFacts f) {
            // Capabilities are sorted by constant name, not declaration order, so the list is
            // stable between calls. Warnings are passed on in the order the connector gave.
            return new Probe(f.engine(), f.version(), f.majorVersion(), f.user(), f.identity().toString(),
                    f.capabilities().stream().map(Enum::name).sorted().toList(), f.warnings(),
                    f.limits().maxKeysPerQuery(), f.limits().maxRowsPerWrite());
        }
    }

    /**
     * Used to open a database once without saving it; the password is not kept after the test.
     */
    @Schema(description = "Connection settings to test without registering a database")
    record TestConnection(
            @Schema(requiredMode = Schema.RequiredMode.REQUIRED) String url,
            @Schema(requiredMode = Schema.RequiredMode.REQUIRED) String user,
            @Schema(nullable = true, description = "Secret file with the password") String secretRef,
            @Schema(nullable = true,
                    accessMode = Schema.AccessMode.WRITE_ONLY,
                    format = "password",
                    description = "The database password, typed by a person, instead of secretRef. It is used "
                            + "for this test only.")
            String password) {
    }

    /**
     * available is true when a name without its own masking key would be given a default one.
     */
    @Schema(description = "Whether names without a key get a default one")
    record MaskingKeyDefault(boolean available) {
    }
}
