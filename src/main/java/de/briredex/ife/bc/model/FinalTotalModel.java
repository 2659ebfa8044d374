/*
 * Declares a type with no fields or methods.
 */
package de.briredex.ife.bc.model;

public class FinalTotalModel {
}
