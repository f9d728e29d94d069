package com.torneren.tdp.provisioner.spi;

import com.torneren.tdp.provisioner.spi.target.Restore;

import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;
import java.util.function.Consumer;
import java.util.function.Function;

/**
 * One database session plus its run-scoped state: the JDBC connection where there is one, the
 * cancellation handle, the change observer, and per-engine scratch attributes.
 */
public class Session implements AutoCloseable {

  private final Connection connection;
  private final Map<String, Object> attributes = new HashMap<>();
  /**
   * Lock guarding stop and cleaningUp, and ordering the writes to cancelled, so a cancel and a
   * stop action being bound cannot miss each other.
   */
  private final Object cancellation = new Object();
  private Runnable stop;
  private boolean cleaningUp;
  /**
   * Volatile so cancelled() can read the flag without taking the lock.
   */
  private volatile boolean cancelled;
  /**
   * Volatile so an observer installed on one thread is seen by the thread that makes the changes.
   * The default ignores every change.
   */
  private volatile Consumer<Restore> changes = r -> {};

  public Session(Connection connection) {
    this.connection = Objects.requireNonNull(connection, "connection");
  }

  /** A session without a JDBC connection. */
  protected Session() {
    this.connection = null;
  }

  /** The session's connection, or a failure where there is none. */
  public Connection connection() {
    if (connection == null) {
      throw new IllegalStateException("No JDBC connection in this session");
    }
    return connection;
  }

  /** Per-engine scratch state. */
  public Map<String, Object> attributes() {
    return attributes;
  }

  /** Installs the observer each change is handed to; null installs one that ignores them. */
  public void onChange(Consumer<Restore> listener) {
    this.changes = listener == null ? r -> {} : listener;
  }

  /** Hands the undo of a coming change to the installed observer. */
  public void beforeChange(Restore restore) {
    changes.accept(restore);
  }

  /** Binds or clears the running statement, whose cancel then stops it. */
  public void running(Statement statement) {
    stopWith(statement == null ? null : () -> cancelStatement(statement));
  }

  /**
   * Binds or clears the action that stops the current work. A cancel requested before the action was
   * bound runs it at once.
   */
  public void stopWith(Runnable stop) {
    boolean stopped;
    // cancelled is read under the same lock that cancel() uses to write it. So either cancel()
    // sees the new action, or this call sees the cancel.
    synchronized (cancellation) {
      this.stop = stop;
      stopped = cancelled;
    }
    // Clearing with null never runs anything. The action runs outside the lock, so a slow stop
    // does not block cancel() on another thread.
    if (stop != null && stopped) {
      stop.run();
    }
  }

  /**
   * Cancels the session, possibly from another thread, running the bound stop action if any. Ignored
   * once cleanup has begun.
   */
  public void cancel() {
    Runnable s;
    synchronized (cancellation) {
      // After resumeForCleanup, cancels are dropped so the cleanup statements cannot be stopped.
      if (cleaningUp) {
        return;
      }
      cancelled = true;
      s = stop;
    }
    // Runs outside the lock for the same reason as in stopWith.
    if (s != null) {
      s.run();
    }
  }

  /** Whether the session was cancelled. */
  public boolean cancelled() {
    return cancelled;
  }

  /**
   * Lets a cancelled session do its cleanup: the stop action is dropped, the cancellation cleared, and
   * later cancels are ignored.
   */
  public void resumeForCleanup() {
    synchronized (cancellation) {
      // cleaningUp is never reset, so this session ignores cancels from here on.
      cleaningUp = true;
      stop = null;
      cancelled = false;
    }
  }

  /** Commits the open transaction, if any; a failure counts as a lost connection. */
  public void commit() {
    commit(e -> ConnectorException.of(ErrorCode.CONNECTION_LOST, "Commit failed", e));
  }

  /** Commits the open transaction, if any, mapping a failure through {@code classify}. */
  public void commit(Function<SQLException, ConnectorException> classify) {
    try {
      // In auto-commit mode there is no open transaction to commit. A session without a connection
      // does nothing.
      if (connection != null && !connection.getAutoCommit()) {
        connection.commit();
      }
    } catch (SQLException e) {
      throw classify.apply(e);
    }
  }

  /** Rolls the open transaction back, if any. */
  public void rollback() {
    try {
      if (connection != null && !connection.getAutoCommit()) {
        connection.rollback();
      }
    } catch (SQLException e) {
      throw ConnectorException.of(ErrorCode.CONNECTION_LOST, "Rollback failed", e);
    }
  }

  @Override
  public void close() {
    // Roll back an open transaction before closing the connection.
    if (connection == null) {
      return;
    }
    try {
      // A closed connection is not rolled back. A rollback failure is swallowed so the close below
      // still happens.
      if (!connection.isClosed() && !connection.getAutoCommit()) {
        connection.rollback();
      }
    } catch (SQLException ignore) {
      // Ignored: the connection is closed next.
    }
    try {
      connection.close();
    } catch (SQLException ignore) {
      // Ignored.
    }
  }

  private static void cancelStatement(Statement statement) {
    try {
      statement.cancel();
    } catch (SQLException ignore) {
      // Ignored: nothing left to cancel.
    }
  }
}
