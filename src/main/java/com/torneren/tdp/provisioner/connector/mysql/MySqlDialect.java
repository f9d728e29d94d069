package com.torneren.tdp.provisioner.connector.mysql;

import com.torneren.tdp.provisioner.connector.innodb.InnoDbDialect;
import com.torneren.tdp.provisioner.spi.types.TypeDialect;

/**
 * MySQL 8: uuid is stored as text, with the binary collation {@code utf8mb4_0900_bin}.
 */
final class MySqlDialect extends InnoDbDialect {

    static final MySqlDialect INSTANCE = new MySqlDialect();

    MySqlDialect() {
        // With the binary collation, uuid text compares byte by byte, so case matters.
        super(MySqlConnector.ENGINE, "utf8mb4_0900_bin");
    }

    @Override
    protected TypeDialect.NativeType uuid() {
        return uuidAsText();
    }

    @Override
    public boolean sequences() {
        return false;
    }
}
