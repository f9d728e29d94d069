package com.torneren.tdp.dbcatalog.innodb;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;

/** The catalog statements shared by MySQL and MariaDB, kept as classpath resources. */
final class InnoDbCatalogSql {
	private InnoDbCatalogSql() {
	}

	/**
	 * Reads /sql/shared-innodb/<name>.sql from the classpath as UTF-8. The text is returned as
	 * stored, because callers replace its marker words and marker comments verbatim.
	 * Callers run this in static initializers, so a missing resource fails class initialization.
	 */
	static String load(final String name) {
		try (var input = InnoDbCatalogSql.class.getResourceAsStream("/sql/shared-innodb/" + name + ".sql")) {
			if (input == null) {
				throw new IllegalStateException("Missing InnoDB SQL: " + name);
			}
			return new String(input.readAllBytes(), StandardCharsets.UTF_8);
		} catch (IOException cause) {
			throw new UncheckedIOException(cause);
		}
	}
}
