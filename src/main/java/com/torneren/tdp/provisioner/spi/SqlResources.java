package com.torneren.tdp.provisioner.spi;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Loads a connector's statements from classpath {@code .sql} resources, each read once and cached.
 */
public final class SqlResources {

  private final Class<?> owner;
  private final String directory;
  private final boolean stripLeadingComments;
  private final Map<String, String> statements = new ConcurrentHashMap<>();

  /**
   * @param directory resource directory containing {@code <name>.sql} files
   * @param stripLeadingComments drop leading {@code --} comment lines
   */
  public SqlResources(Class<?> owner, String directory, boolean stripLeadingComments) {
    this.owner = owner;
    this.directory = directory;
    this.stripLeadingComments = stripLeadingComments;
  }

  /** The statement text in {@code <directory>/<name>.sql}. */
  public String of(String name) {
    // Each name is read at most once. If the read throws, nothing is cached and a later call
    // retries.
    return statements.computeIfAbsent(name, this::read);
  }

  private String read(String name) {
    // Class.getResourceAsStream resolves a directory without a leading "/" against the owner's
    // package.
    try (var stream = owner.getResourceAsStream(directory + "/" + name + ".sql")) {
      if (stream == null) {
        throw new IllegalStateException("Missing SQL resource " + name);
      }
      var text = new String(stream.readAllBytes(), StandardCharsets.UTF_8);
      if (!stripLeadingComments) {
        return text;
      }
      // Only lines at the very start are dropped, and a blank line ends the loop. Example: "--
      // a\n-- b\nselect 1\n" gives "select 1".
      while (text.startsWith("--")) {
        var end = text.indexOf('\n');
        text = end < 0 ? "" : text.substring(end + 1);
      }
      // Stripped text also loses surrounding whitespace; unstripped text is returned exactly as
      // read.
      return text.strip();
    } catch (IOException failure) {
      throw new UncheckedIOException(failure);
    }
  }
}
