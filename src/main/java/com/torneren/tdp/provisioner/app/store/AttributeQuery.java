/*
 * Maps an immutable, read-only view row that shares its ID with one attribute value. It holds a
 * length-bounded name key and the value's integer and decimal parts as query numbers. The static
 * of method builds it from the owner, using boundedName to decide whether the name is kept.
 */
package com.torneren.tdp.provisioner.app.store;

import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.FetchType;
import jakarta.persistence.Id;
import jakarta.persistence.JoinColumn;
import jakarta.persistence.MapsId;
import jakarta.persistence.OneToOne;
import jakarta.persistence.Table;

import java.math.BigDecimal;
import java.util.UUID;

import org.hibernate.annotations.Immutable;

/** Read-only query index for one stored attribute value. */
@Entity(name = "prv_AttributeQuery")
@Immutable
@Table(name = "prv_v_attribute_query")
public class AttributeQuery {

  @Id UUID id;
  /**
   * MapsId makes id the owner's ID, so the row and its attribute value share one key.
   */
  @MapsId
  @OneToOne(fetch = FetchType.LAZY)
  @JoinColumn(name = "id")
  StoredValues.AttributeValue owner;
  @Column(name = "v_name_key", length = 500)
  String nameKey;
  @Column(name = "v_integer_number", precision = 38, scale = 0)
  BigDecimal integerNumber;
  @Column(name = "v_decimal_number", precision = 38, scale = 18)
  BigDecimal decimalNumber;

  /** The persisted name, when it is within the index bound. */
  static String boundedName(String name) {
    // Counts code points, not chars, so 500 supplementary characters (1000 chars) still fit, while
    // 501 code points or a null name give a null key.
    return name != null && name.codePointCount(0, name.length()) <= 500 ? name
        : null;
  }

  static AttributeQuery of(StoredValues.AttributeValue owner) {
    AttributeQuery query = new AttributeQuery();
    query.id = owner.id;
    query.owner = owner;
    query.nameKey = boundedName(owner.name);
    if (owner.integerValue != null) {
      // The scale passed matches the column: 0 here, 18 for the decimal column below.
      query.integerNumber = StoredValues.AttributeValue.queryNumber(
          new BigDecimal(owner.integerValue), 0);
    }
    if (owner.decimalValue != null) {
      query.decimalNumber = StoredValues.AttributeValue.queryNumber(
          new BigDecimal(owner.decimalValue), 18);
    }
    return query;
  }
}
