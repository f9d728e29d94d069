/*
 * Moves a DATE, TIMESTAMP or TIMESTAMP_TZ value by a whole number of days chosen by an HMAC-keyed
 * choice, so the same seed under the same key always gets the same shift. bind checks maxDays,
 * reads the optional keyColumn and returns a lambda. That lambda seeds the choice with the value
 * itself or with the row's keyColumn value, maps the choice to a nonzero day count and adds it.
 * usedColumns reads keyColumn the same way, so both agree on which extra column the masker reads.
 */
package com.torneren.tdp.provisioner.core.masking.algorithms;

import com.torneren.tdp.dbmodel.types.ValueType;
import com.torneren.tdp.provisioner.core.masking.ColumnContext;
import com.torneren.tdp.provisioner.core.masking.KeyDerivation;
import com.torneren.tdp.provisioner.core.masking.Masker;
import com.torneren.tdp.provisioner.core.masking.MaskingKey;
import com.torneren.tdp.provisioner.core.masking.Parameter;
import com.torneren.tdp.provisioner.core.masking.Params;
import com.torneren.tdp.provisioner.core.masking.Protection;

import java.time.DateTimeException;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.OffsetDateTime;
import java.util.EnumSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/** DATE_SHIFT: a date or time shifted by a keyed number of days. */
public final class DateShift extends Base {

  public static final String CODE = "DATE_SHIFT";

  @Override
  public String code() {
    return CODE;
  }

  @Override
  public int version() {
    return 1;
  }

  @Override
  public String title() {
    return "Shift date";
  }

  @Override
  public String summary() {
    return "Moves a date by a repeatable number of days, up to a set maximum.";
  }

  @Override
  public String description() {
    return "Shifts a date or time by a keyed number of days between -maxDays and maxDays, never 0."
        + " The shift comes from the value, or from the source value of keyColumn in the same row."
        + " NULL and infinite values stay as they are.";
  }

  @Override
  public Set<ValueType> types() {
    return EnumSet.of(ValueType.DATE, ValueType.TIMESTAMP, ValueType.TIMESTAMP_TZ);
  }

  @Override
  public boolean keyed() {
    return true;
  }

  @Override
  public boolean unique() {
    return false;
  }

  @Override
  public boolean formatPreserving() {
    return true;
  }

  @Override
  public Protection protection() {
    return Protection.SHIFTED;
  }

  @Override
  public List<Parameter> parameters() {
    return List.of(
        Parameter.integer("maxDays", 30, "Largest shift in days, 1 to 36500"),
        Parameter.string("keyColumn", null, "Column of the same row that chooses the shift"));
  }

  @Override
  public Set<String> usedColumns(Map<String, Object> parameters) {
    // Uses the same null default as bind, so with no keyColumn the masker depends on no other
    // column.
    String column = new Params(this, parameters).string("keyColumn", null);
    return column == null ? Set.of() : Set.of(column);
  }

  @Override
  public Masker bind(ColumnContext column, Map<String, Object> parameters, MaskingKey key) {
    Params p = new Params(this, parameters);
    requireKey(key);
    int maxDays = p.integer("maxDays", 30);
    // Checked once when the masker is built, so a bad setting fails at bind time rather than on
    // each row; 36500 days is about a century.
    if (maxDays < 1 || maxDays > 36_500) {
      throw p.invalid("maxDays must be between 1 and 36500");
    }
    String keyColumn = p.string("keyColumn", null);
    Keyed keyed = new Keyed(KeyDerivation.hmac(key, purpose()));
    return (value, row) -> {
      // NULL and the MIN/MAX sentinels of each supported type come back as they are, because
      // shifting a sentinel either overflows or turns an unbounded marker into an ordinary date.
      if (value == null
          || LocalDate.MIN.equals(value)
          || LocalDate.MAX.equals(value)
          || LocalDateTime.MIN.equals(value)
          || LocalDateTime.MAX.equals(value)
          || OffsetDateTime.MIN.equals(value)
          || OffsetDateTime.MAX.equals(value)) {
        return value;
      }
      try {
        // With keyColumn set, the seed is that column's source value, so columns masked with the
        // same key and maxDays move by the same amount within a row.
        Object seed = keyColumn == null ? value : row.get(keyColumn);
        int r = keyed.choose(seed, 2 * maxDays, 0);
        // For r from 0 to 2*maxDays-1 this skips zero: with maxDays 30, r 0 gives -30, r 29 gives
        // -1, r 30 gives 1 and r 59 gives 30.
        long days = r < maxDays ? r - maxDays : r - maxDays + 1L;
        // plusDays throws DateTimeException when the result leaves the type's range, and the catch
        // below turns that into a not-maskable error.
        return switch (value) {
          case LocalDate d -> d.plusDays(days);
          case LocalDateTime t -> t.plusDays(days);
          case OffsetDateTime t -> t.plusDays(days);
          default -> throw notMaskable("unexpected value class " + value.getClass().getSimpleName());
        };
      } catch (DateTimeException e) {
        throw notMaskable("a shifted value is out of range");
      }
    };
  }
}
