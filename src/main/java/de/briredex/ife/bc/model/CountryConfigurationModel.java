package de.briredex.ife.bc.model;

import android.text.TextUtils;

/**
 * This is a model class which wraps all available country data.
 */
public class CountryConfigurationModel {
    /**
     * The code of the country.
     */
    public String code;

    /**
     * The name of the country
     */
    public String name;
    /**
     * The shipping costs for this country
     */
    public String shippingCosts;

    /**
     * The tax percentage for this country
     */
    public String taxPercentage;

    /**
     * The resource id of the country.
     */
    public String resourceId;

    /**
     * @return the shipping costs parsed from the string of the model.
     */
    public float getShippingCosts(){
        if(!TextUtils.isEmpty(shippingCosts)){
            return Float.parseFloat(shippingCosts);
        }

        return 0f;
    }

    /**
     * @return the tax percentage parsed from the string of the model.
     */
    public float getTaxPercentage(){
        if(!TextUtils.isEmpty(taxPercentage)){
            return Float.parseFloat(taxPercentage);
        }

        return 0f;
    }


}
