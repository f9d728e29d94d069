/*
 * Wires up the store: it scans entities and repositories, nested ones included, in this package,
 * prepares the Liquibase default schema before migrations, registers the metric recorder and adds
 * the Envers audit table naming. Schema preparation hooks each SpringLiquibase bean before it
 * initializes. It checks the schema name, looks up the database product, and then creates the
 * schema on PostgreSQL or requires it to exist on Oracle. Every failure comes out as an
 * IllegalStateException, so startup stops with one readable message.
 */
package com.torneren.tdp.provisioner.app.store;

import jakarta.persistence.EntityManager;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Pattern;

import javax.sql.DataSource;

import liquibase.integration.spring.SpringLiquibase;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.beans.factory.config.BeanPostProcessor;
import org.springframework.boot.hibernate.autoconfigure.HibernatePropertiesCustomizer;
import org.springframework.boot.persistence.autoconfigure.EntityScan;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.data.jpa.repository.config.EnableJpaRepositories;
import org.springframework.transaction.PlatformTransactionManager;

/**
 * Persistence configuration: entity scanning, JPA repositories, schema preparation, and audit trail settings.
 */
@Configuration
@EntityScan(basePackageClasses = StoreConfiguration.class)
@EnableJpaRepositories(basePackageClasses = StoreConfiguration.class, considerNestedRepositories = true)
public class StoreConfiguration {

    /** The audit trail settings of the store.*/
    static final Map<String, Object> HIBERNATE_SETTINGS = Map.of(
            "org.hibernate.envers.audit_table_suffix", "_aud",
            "org.hibernate.envers.revision_field_name", "rev",
            "org.hibernate.envers.revision_type_field_name", "revtype"
    );

    /** A string that is safe to use as a schema name.*/
    private static final Pattern SCHEMA_NAME = Pattern.compile("[a-z][a-z0-9_]{0,62}");

    /** The Oracle error code for a user that does not exist.*/
    private static final int ORACLE_NO_USER = 1435;

    /**
     * Prepares the Liquibase default schema before the migration runs.
     *
     * @return the schema preparing bean post processor.
     */
    @Bean
    static BeanPostProcessor tdpProvisionerSchemaCreator() {
        // The bean method is static, so Spring can register the post processor early without first
        // creating this configuration class.
        return new BeanPostProcessor() {
            @Override
            public Object postProcessBeforeInitialization(Object bean, String name) {
                // SpringLiquibase runs its migration during initialization, so this hook runs
                // before any changelog touches the schema; other beans pass through unchanged.
                if (bean instanceof SpringLiquibase liquibase) {
                    prepareSchema(liquibase.getDataSource(), liquibase.getDefaultSchema());
                }
                return bean;
            }
        };
    }

    /**
     * Creates the schema of the store on PostgreSQL; on Oracle, where a schema is an account,
     * only checks that it exists.
     */
    private static void prepareSchema(final DataSource dataSource, final String schema) {
        // The name is later pasted into a create schema statement instead of being bound, so only
        // a lower-case letter followed by up to 62 lower-case letters, digits or underscores gets
        // through. For example "tdp_prv" passes, while "Tdp", "1tdp" or null fail here.
        if (schema == null || !SCHEMA_NAME.matcher(schema).matches()) {
            throw new IllegalStateException(
                    "The provisioner schema must start with a lower-case letter and have only lower-case letters, "
                            + "digits and underscores, at most 63: " + schema
            );
        }
        try (Connection connection = dataSource.getConnection()) {
            String product = connection.getMetaData().getDatabaseProductName();
            // Any product whose name does not start with "Oracle" takes the PostgreSQL path.
            if (product.startsWith("Oracle")) {
                requireOracleSchema(connection, schema);
            } else {
                createPostgresSchema(connection, schema);
            }
        } catch (SQLException | RuntimeException e) {
            // ORA-01435 can arrive wrapped in other exceptions; it is turned into the same
            // missing-schema message that requireOracleSchema gives.
            if (oracleUserMissing(e)) {
                throw missingOracleSchema(schema);
            }
            // Our own IllegalStateException, for example the one thrown by requireOracleSchema, is
            // rethrown as it is so its message is not buried under a second wrapper.
            if (e instanceof IllegalStateException stateException) {
                throw stateException;
            }
            throw new IllegalStateException("Cannot prepare the provisioner schema " + schema, e);
        }
    }

    private static void createPostgresSchema(final Connection connection, final String schema) throws SQLException {
        // Returns early when the schema already exists, so no create statement is issued in that
        // case; the "if not exists" below still tolerates a schema created in between.
        try (PreparedStatement check = connection.prepareStatement(
                "select 1 from pg_namespace where nspname = ?")
        ) {
            check.setString(1, schema);
            try (ResultSet rows = check.executeQuery()) {
                if (rows.next()) {
                    return;
                }
            }
        }
        try (Statement create = connection.createStatement()) {
            create.execute("create schema if not exists " + schema);
        }
    }

    private static void requireOracleSchema(final Connection connection, final String schema) throws SQLException {
        try (PreparedStatement check = connection.prepareStatement(
                "select 1 from all_users where username = ?")
        ) {
            // Oracle stores unquoted user names in upper case, so "tdp_prv" is looked up as
            // "TDP_PRV"; Locale.ROOT keeps the case change independent of the default locale.
            check.setString(1, schema.toUpperCase(Locale.ROOT));
            try (ResultSet rows = check.executeQuery()) {
                if (!rows.next()) {
                    throw missingOracleSchema(schema);
                }
            }
        }
    }

    private static IllegalStateException missingOracleSchema(final String schema) {
        return new IllegalStateException(
                "The provisioner schema " + schema + " does not exist. On Oracle a schema is an account; "
                        + "a DBA creates it before the provisioner starts."
        );
    }

    private static boolean oracleUserMissing(final Throwable failure) {
        // Walks the whole cause chain and needs both error code 1435 and a message starting with
        // "ORA-01435"; String.valueOf turns a null message into "null", so the check never fails
        // on it.
        for (Throwable cause = failure; cause != null; cause = cause.getCause()) {
            if (cause instanceof SQLException sql
                    && sql.getErrorCode() == ORACLE_NO_USER
                    && String.valueOf(sql.getMessage()).startsWith("ORA-01435")) {
                return true;
            }
        }
        return false;
    }

    /**
     * Creates the metric recorder.
     *
     * @return the bean.
     */
    @Bean
    MetricRecords metricRecords(EntityManager entities,
                                PlatformTransactionManager transactionManager,
                                Repositories.MetricRuns runs,
                                Repositories.MetricSteps steps,
                                @Value("${spring.jpa.properties.hibernate.jdbc.batch_size:50}") int batchSize) {
        // batchSize comes from the Hibernate JDBC batch size property, falling back to 50 when it
        // is unset.
        return new MetricRecords(entities, transactionManager, runs, steps, batchSize);
    }

    /**
     * Adds the Envers audit table settings to the Hibernate properties.
     *
     * @return the Hibernate properties customizer.
     */
    @Bean
    HibernatePropertiesCustomizer tdpEnversSettings() {
        // The settings are added to the Hibernate properties, replacing any existing values under
        // the same keys.
        return properties -> properties.putAll(HIBERNATE_SETTINGS);
    }
}
