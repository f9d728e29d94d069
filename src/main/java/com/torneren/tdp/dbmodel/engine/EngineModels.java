package com.torneren.tdp.dbmodel.engine;

import com.torneren.tdp.dbmodel.engine.innodb.InnoDbNameRules;
import com.torneren.tdp.dbmodel.engine.innodb.InnoDbNativeTypes;
import com.torneren.tdp.dbmodel.engine.innodb.mariadb.MariaDbDefaultRules;
import com.torneren.tdp.dbmodel.engine.innodb.mysql.MySqlDefaultRules;
import com.torneren.tdp.dbmodel.engine.oracle.OracleDefaultRules;
import com.torneren.tdp.dbmodel.engine.oracle.OracleNameRules;
import com.torneren.tdp.dbmodel.engine.oracle.OracleNativeTypes;
import com.torneren.tdp.dbmodel.engine.postgres.PostgresDefaultRules;
import com.torneren.tdp.dbmodel.engine.postgres.PostgresNameRules;
import com.torneren.tdp.dbmodel.engine.postgres.PostgresNativeTypes;
import com.torneren.tdp.dbmodel.engine.sqlserver.SqlServerDefaultRules;
import com.torneren.tdp.dbmodel.engine.sqlserver.SqlServerNameRules;
import com.torneren.tdp.dbmodel.engine.sqlserver.SqlServerNativeTypes;

import java.util.Map;
import java.util.Optional;

/**
 * The engine models, keyed by canonical engine name. Each model is built once and shared, since
 * callers look models up per row and per statement.
 */
public final class EngineModels {

    /** Built on first use so that no engine's classes load before a model is asked for. */
    private static final class Holder {
        static final Map<String, EngineModel> MODELS = Map.of(
                "postgresql", new EngineModel(new PostgresNameRules(), new PostgresDefaultRules(),
                        PostgresNativeTypes.INSTANCE),
                "mariadb", new EngineModel(new InnoDbNameRules(), new MariaDbDefaultRules(),
                        InnoDbNativeTypes.MARIADB),
                "mysql", new EngineModel(new InnoDbNameRules(), new MySqlDefaultRules(),
                        InnoDbNativeTypes.MYSQL),
                "oracle", new EngineModel(new OracleNameRules(), new OracleDefaultRules(),
                        OracleNativeTypes.INSTANCE),
                "sqlserver", new EngineModel(new SqlServerNameRules(), new SqlServerDefaultRules(),
                        SqlServerNativeTypes.INSTANCE));
    }

    private EngineModels() {}

    /**
     * The model of a known engine.
     *
     * @throws IllegalArgumentException for an engine without a model
     */
    public static EngineModel of(String engine) {
        return find(engine).orElseThrow(() -> new IllegalArgumentException("No engine model for " + engine));
    }

    /** The model of an engine, empty for an engine without one (null included). */
    public static Optional<EngineModel> find(String engine) {
        return engine == null ? Optional.empty() : Optional.ofNullable(Holder.MODELS.get(engine));
    }
}
