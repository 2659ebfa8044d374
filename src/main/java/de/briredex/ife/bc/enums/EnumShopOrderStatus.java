/*
 * Lists the four states a shop order can be in: INIT, PENDING, COMPLETED and ERROR.
 */
package de.briredex.ife.bc.enums;

public enum EnumShopOrderStatus {
  INIT,
  PENDING,
  COMPLETED,
  ERROR
}
