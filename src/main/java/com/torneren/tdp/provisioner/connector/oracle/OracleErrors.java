/*
 * Turns driver SQLExceptions into ConnectorExceptions that carry a cross-engine category. code
 * checks the exception class first, then the vendor error number. For one wrapping number it reads
 * the codes embedded in the message text, and for unlisted numbers it falls back to the SQLState.
 * ofCondition tries the narrower invalid-condition category before falling back to that mapping.
 */
package com.torneren.tdp.provisioner.connector.oracle;

import com.torneren.tdp.provisioner.spi.ConnectorException;
import com.torneren.tdp.provisioner.spi.ErrorCode;

import java.sql.SQLException;
import java.sql.SQLRecoverableException;
import java.util.Set;
import java.util.regex.Pattern;

/**
 * Maps Oracle's error numbers onto the cross-engine {@link ErrorCode}s.
 */
final class OracleErrors {
    /**
     * These numbers, together with the 900–999 range, are what ofCondition treats as caused by the
     * condition text.
     */
    private static final Set<Integer> CONDITION = Set.of(
            1008, 1476, 1722, 1745, 1747, 1748, 1756, 1785, 1788, 1789, 1790,
            6550, 6553, 17041, 30484);
    /**
     * Multiline mode lets this match ORA codes at the start of any line of a stacked message.
     */
    private static final Pattern ORA_CODE = Pattern.compile("(?m)^ORA-(\\d{5}):");

    private OracleErrors() {}

    static ErrorCode code(SQLException e) {
        // A recoverable exception counts as connection loss whatever its error number.
        if (e instanceof SQLRecoverableException) {
            return ErrorCode.CONNECTION_LOST;
        }
        return switch (e.getErrorCode()) {
            case 1 -> ErrorCode.UNIQUE_VIOLATION;
            case 60 -> ErrorCode.DEADLOCK;
            case 2290, 2293 -> ErrorCode.CHECK_VIOLATION;
            case 1400, 1407, 2296 -> ErrorCode.NOT_NULL_VIOLATION;
            case 2291, 2292, 2298, 2266 -> ErrorCode.FOREIGN_KEY_VIOLATION;
            case 1013 -> ErrorCode.QUERY_CANCELLED;
            case 1031, 1536, 1950, 41900 -> ErrorCode.PERMISSION_DENIED;
            case 942, 2289, 4043, 4080, 2431, 31603, 1418, 1918, 2443 -> ErrorCode.OBJECT_NOT_FOUND;
            case 4021, 54, 30006 -> ErrorCode.LOCK_TIMEOUT;
            case 3113, 3114, 17008, 17002, 12537, 12541, 12528, 12514, 28,
                 1012, 1033, 1034, 1089, 1092, 3135, 17410, 2396 -> ErrorCode.CONNECTION_LOST;
            case 1555, 8180, 8181, 22924 -> ErrorCode.SNAPSHOT_TOO_OLD;
            case 1410, 1481, 1821, 1830, 1839, 1840, 1841, 1843, 1858, 1861, 1882,
                 1852, 40441, 19202, 19010, 31011, 64464, 1878, 1847, 1850, 1851 ->
                    ErrorCode.INVALID_VALUE;
            case 12899, 1401, 1438, 1489, 1426, 1455, 1873, 4006, 4007, 4008, 4013,
                 22835, 25137 -> ErrorCode.VALUE_OUT_OF_RANGE;
            case 1466 -> ErrorCode.STRUCTURE_CHANGED;
            // This number wraps another error, so the codes embedded in its message decide the
            // category.
            case 2091 -> rollbackCause(e);
            case 32795, 2447 -> ErrorCode.UNSUPPORTED;
            // SQLState class 08 covers connection errors, so an unlisted number with 08006 maps to
            // CONNECTION_LOST. A null SQLState gives UNKNOWN.
            default -> e.getSQLState() != null && e.getSQLState().startsWith("08")
                    ? ErrorCode.CONNECTION_LOST
                    : ErrorCode.UNKNOWN;
        };
    }

    private static ErrorCode rollbackCause(SQLException e) {
        String message = e.getMessage();
        if (message == null) {
            return ErrorCode.UNKNOWN;
        }
        // Codes are scanned in message order and the first constraint code found wins. Other
        // codes, including the wrapper's own, are skipped, and finding none gives UNKNOWN.
        var errors = ORA_CODE.matcher(message);
        while (errors.find()) {
            switch (errors.group(1)) {
                case "02291", "02292" -> {
                    return ErrorCode.FOREIGN_KEY_VIOLATION;
                }
                case "00001" -> {
                    return ErrorCode.UNIQUE_VIOLATION;
                }
                case "02290", "02293" -> {
                    return ErrorCode.CHECK_VIOLATION;
                }
                case "01400", "01407", "02296" -> {
                    return ErrorCode.NOT_NULL_VIOLATION;
                }
                default -> {}
            }
        }
        return ErrorCode.UNKNOWN;
    }

    static ConnectorException of(SQLException e, String message) {
        return ConnectorException.of(code(e), message, e);
    }

    /** Classifies only errors reasonably caused by invalid condition text. */
    static ConnectorException ofCondition(SQLException e, String message) {
        int oracle = e.getErrorCode();
        // For example, 936 and 1722 become INVALID_CONDITION. 942 lies in the range but is
        // excluded, so it goes through code and becomes OBJECT_NOT_FOUND.
        if ((oracle >= 900 && oracle <= 999 && oracle != 942) || CONDITION.contains(oracle)) {
            return ConnectorException.of(ErrorCode.INVALID_CONDITION, message, e);
        }
        return of(e, message);
    }
}
