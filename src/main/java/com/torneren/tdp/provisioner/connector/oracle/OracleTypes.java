/*
 * Static helpers that classify Oracle native type names and pick a catalog column's catalog type.
 */
package com.torneren.tdp.provisioner.connector.oracle;

import com.torneren.tdp.dbmodel.engine.oracle.OracleNativeTypes;
import com.torneren.tdp.dbmodel.types.CatalogType;
import com.torneren.tdp.dbmodel.types.ValueType;
import com.torneren.tdp.provisioner.spi.model.ColumnShape;

final class OracleTypes {
  private OracleTypes() {}

  /**
   * Null for non-catalog columns; a logical type's catalog type takes precedence over the native
   * type name.
   */
  static CatalogType catalogType(ColumnShape column) {
    if (column.type() != ValueType.CATALOG) {
      return null;
    }
    return column.logical() == null
        ? OracleNativeTypes.catalogType(column.nativeType())
        : column.logical().catalogType();
  }

  /**
   * The prefix match is case-sensitive, so "NVARCHAR2(50)" counts and "nvarchar2" does not.
   */
  static boolean national(String nativeType) {
    return nativeType.startsWith("NCHAR")
        || nativeType.startsWith("NVARCHAR2")
        || nativeType.startsWith("NCLOB");
  }

  static boolean asText(String nativeType) {
    return xml(nativeType);
  }

  /**
   * The match ignores case, with or without the SYS owner prefix.
   */
  static boolean xml(String nativeType) {
    return nativeType.equalsIgnoreCase("XMLTYPE")
        || nativeType.equalsIgnoreCase("SYS.XMLTYPE");
  }
}
