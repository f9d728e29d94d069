package com.torneren.tdp.provisioner.core.masking;

/**
 * A masking definition or value that cannot be masked, with the reason.
 */
public class MaskingException extends RuntimeException {

  /**
   * Callers can branch on the reason without parsing the message.
   */
  public enum Reason {
    INVALID_PARAMETER,
    UNSUPPORTED_TYPE,
    VALUE_NOT_MASKABLE,
    /** A masked replacement does not fit its column. */
    VALUE_TOO_LONG,
    KEY_MISSING
  }

  private final Reason reason;

  public MaskingException(Reason reason, String message) {
    // No cause, no suppression and no stack trace keep creation cheap when many values fail.
    super(message, null, false, false);
    this.reason = reason;
  }

  public Reason reason() {
    return reason;
  }
}
