/*
 * Order addresses and float amounts, all package-private, with no methods.
 */
package de.briredex.ife.bc.model;

public class OrderModel { 
 
	AdressModel billing;
	AdressModel shipping;
	float total;
	float taxPrecent;
	float taxes;
	float shippingCost;
}
