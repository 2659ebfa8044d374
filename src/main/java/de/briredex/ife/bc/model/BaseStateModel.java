/*
 * Empty class with no fields or methods of its own.
 */
package de.briredex.ife.bc.model;

public class BaseStateModel {

}
