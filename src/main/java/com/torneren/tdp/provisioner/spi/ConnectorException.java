package com.torneren.tdp.provisioner.spi;

import java.sql.SQLException;

/**
 * A classified connector failure: a typed {@code code} plus message. JDBC connectors fill the optional
 * SQLSTATE and vendor code from the SQL exception; other drivers leave them unknown.
 */
public class ConnectorException extends RuntimeException {

  private final ErrorCode code;
  private final String sqlState;
  private final int vendorCode;

  public ConnectorException(ErrorCode code, String message, String sqlState, int vendorCode) {
    // Suppression is disabled and no stack trace is written, so each throw is cheap and carries no
    // cause.
    super(message, null, false, false);
    this.code = code;
    this.sqlState = sqlState;
    this.vendorCode = vendorCode;
  }

  public ConnectorException(ErrorCode code, String message) {
    // Vendor code 0 stands for "none"; toString leaves it out.
    this(code, message, null, 0);
  }

  /** A failure with the given code, keeping the SQLSTATE and vendor code of the JDBC failure. */
  public static ConnectorException of(ErrorCode code, String message, SQLException cause) {
    // Only the SQLSTATE and vendor code are kept; the SQLException is not attached as a cause. A
    // null cause gives null and 0.
    return new ConnectorException(code, message, cause == null ? null : cause.getSQLState(),
        cause == null ? 0 : cause.getErrorCode());
  }

  public ErrorCode code() {
    return code;
  }

  /** The SQLSTATE, when the connector had one. */
  public String sqlState() {
    return sqlState;
  }

  /** The driver's engine-specific error number, 0 when the failure arrived without one. */
  public int vendorCode() {
    return vendorCode;
  }

  /** Adds guidance for the user to a rejected write, for the codes that have any. */
  public ConnectorException withWriteGuidance() {
    // Only three codes carry guidance. Every other code returns this same instance unchanged.
    var guidance =
        switch (code) {
          case CHECK_VIOLATION ->
              "Review the treatments for columns used in the target check.";
          case UNIQUE_VIOLATION ->
              "Review the treatments for columns used in the target key or unique index.";
          case INVALID_VALUE -> "Review treatments that may produce values outside the target column types.";
          default -> null;
        };
    if (guidance == null) {
      return this;
    }
    var text = getMessage();
    // The message "Duplicate key" becomes "Duplicate key. Review …", and "Duplicate key." gains
    // only a space. The code, SQLSTATE and vendor code carry over.
    return new ConnectorException(code, text + (text.endsWith(".") ? " " : ". ") + guidance, sqlState, vendorCode);
  }

  @Override
  public String toString() {
    return "ConnectorException[" + code
        + (sqlState == null ? "" : ", sqlState=" + sqlState)
        + (vendorCode == 0 ? "" : ", vendorCode=" + vendorCode) + "]: "
        + getMessage();
  }
}
