/*
 * Plain holder pairing a bundle product's title with its id.
 */
package de.briredex.ife.bc.model;

public class BundleProductModel {

    public String title;
    public String id;

}
