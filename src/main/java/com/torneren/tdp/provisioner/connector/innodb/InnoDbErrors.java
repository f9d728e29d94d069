/*
 * Classifies a SQLException into an ErrorCode. code first tries error numbers shared by both
 * servers, then the vendor table of the enum constant, then the exception class and SQLSTATE. The
 * constant decides which vendor table applies, so callers pick MYSQL or MARIADB to match the
 * server. of and ofCondition wrap the result in a ConnectorException; ofCondition first turns
 * condition errors into INVALID_CONDITION.
 */
package com.torneren.tdp.provisioner.connector.innodb;

import com.torneren.tdp.provisioner.spi.ConnectorException;
import com.torneren.tdp.provisioner.spi.ErrorCode;

import java.sql.SQLException;
import java.util.Set;

/** Maps MySQL and MariaDB SQL failures onto the provisioner's error codes. */
public enum InnoDbErrors {
  MYSQL, MARIADB;

  /** Server errors that point at a malformed condition. */
  private static final Set<Integer> CONDITION =
      Set.of(1052, 1054, 1064, 1111, 1146, 1149, 1241, 1247, 1267, 1270, 1271, 1305,
          1582, 1583, 1584, 1630);

  public ErrorCode code(SQLException e) {
    // Any number listed here is decided without consulting vendorCode.
    ErrorCode byNumber = switch (e.getErrorCode()) {
      case 1062, 1022, 1586 -> ErrorCode.UNIQUE_VIOLATION;
      case 1451, 1452, 1216, 1217, 1701 -> ErrorCode.FOREIGN_KEY_VIOLATION;
      case 1048, 1364, 1263 -> ErrorCode.NOT_NULL_VIOLATION;
      case 1369 -> ErrorCode.CHECK_VIOLATION;
      case 1205 -> ErrorCode.LOCK_TIMEOUT;
      case 1213 -> ErrorCode.DEADLOCK;
      case 1146, 1054, 1051, 1176, 1091, 1049, 1360 -> ErrorCode.OBJECT_NOT_FOUND;
      case 1366, 1265, 1525, 1367, 1292, 1411, 1416 -> ErrorCode.INVALID_VALUE;
      case 1264, 1690, 1406 -> ErrorCode.VALUE_OUT_OF_RANGE;
      case 1142, 1143, 1370, 1227, 1044, 1045, 1290, 1792, 1419 -> ErrorCode.PERMISSION_DENIED;
      case 2006, 2013, 1053, 1040 -> ErrorCode.CONNECTION_LOST;
      case 1412 -> ErrorCode.STRUCTURE_CHANGED;
      case 1553 -> ErrorCode.UNSUPPORTED;
      case 1317 -> ErrorCode.QUERY_CANCELLED;
      default -> null;
    };
    ErrorCode mapped = byNumber != null ? byNumber : vendorCode(e.getErrorCode());
    if (mapped != null) {
      return mapped;
    }
    // The driver's own decoding failures (a bigint unsigned above Long.MAX_VALUE read as a long)
    // carry no SQLSTATE, yet the connection is fine.
    if (e instanceof java.sql.SQLDataException) {
      return ErrorCode.VALUE_OUT_OF_RANGE;
    }
    String state = e.getSQLState();
    // A missing SQLSTATE, or one in the 08 connection-exception class, counts as a lost
    // connection. For example, error number 0 with state 08S01 maps to CONNECTION_LOST.
    if (state == null || state.startsWith("08")) {
      return ErrorCode.CONNECTION_LOST;
    }
    // SQLSTATE 70100 marks an interrupted query.
    return "70100".equals(state) ? ErrorCode.QUERY_CANCELLED : ErrorCode.UNKNOWN;
  }

  public ConnectorException of(SQLException e, String message) {
    return ConnectorException.of(code(e), message, e);
  }

  /** Failures caused by a malformed condition rather than by the target engine. */
  public ConnectorException ofCondition(SQLException e, String message) {
    int number = e.getErrorCode();
    // Under MARIADB, 4078 and 4079 count as condition errors here even though code maps them to
    // INVALID_VALUE. Under MYSQL those numbers fall through to of.
    return CONDITION.contains(number)
        || this == MARIADB && (number == 4078 || number == 4079)
            ? ConnectorException.of(ErrorCode.INVALID_CONDITION, message, e)
            : of(e, message);
  }

  /**
   * Returns null for numbers outside the constant's table, so code falls back to the exception
   * class and SQLSTATE checks.
   */
  private ErrorCode vendorCode(int code) {
    return switch (this) {
      case MYSQL -> switch (code) {
        case 3819 -> ErrorCode.CHECK_VIOLATION;
        case 3572 -> ErrorCode.LOCK_TIMEOUT;
        case 3024 -> ErrorCode.QUERY_CANCELLED;
        case 3140 -> ErrorCode.INVALID_VALUE;
        default -> null;
      };
      case MARIADB -> switch (code) {
        case 4025 -> ErrorCode.CHECK_VIOLATION;
        case 1969 -> ErrorCode.QUERY_CANCELLED;
        case 1927 -> ErrorCode.CONNECTION_LOST;
        case 4078, 4079 -> ErrorCode.INVALID_VALUE;
        case 4091 -> ErrorCode.OBJECT_NOT_FOUND;
        case 4084 -> ErrorCode.VALUE_OUT_OF_RANGE;
        default -> null;
      };
    };
  }
}
