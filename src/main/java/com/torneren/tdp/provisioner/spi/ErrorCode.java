package com.torneren.tdp.provisioner.spi;

/** The engine-neutral classification every connector maps its failures onto. */
public enum ErrorCode {
  // Snapshot and structure.
  SNAPSHOT_TOO_OLD,
  SNAPSHOT_FAILED,
  STRUCTURE_CHANGED,
  // Rejected values.
  UNIQUE_VIOLATION,
  /**
   * Of the rejected-value codes, only UNIQUE_VIOLATION, CHECK_VIOLATION and INVALID_VALUE receive
   * write guidance.
   */
  FOREIGN_KEY_VIOLATION,
  NOT_NULL_VIOLATION,
  CHECK_VIOLATION,
  VALUE_OUT_OF_RANGE,
  INVALID_VALUE,
  // Permissions and objects.
  PERMISSION_DENIED,
  OBJECT_NOT_FOUND,
  INVALID_CONDITION,
  // Contention and connection.
  LOCK_TIMEOUT,
  DEADLOCK,
  QUERY_CANCELLED,
  CONNECTION_LOST,
  // An operation the connector does not implement.
  UNSUPPORTED,
  // Anything unclassified.
  UNKNOWN
}
