/*
 * Pairs a theme id with a path string.
 */
package de.briredex.ife.bc.model;

public class ThemeModel {
    public String id ;
    public String path ;
}
