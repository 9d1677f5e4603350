/*
 * Checked exception that carries two strings, the licensed products and the current product, both
 * set through setters after construction. It has only the implicit no-argument constructor, so its
 * message is null.
 */
package com.sl.surveyor.utils;

public class UnsupportedProductException extends Exception {
	private String licensedProducts;
	private String thisProduct;

	public String getLicensedProducts() {
		return licensedProducts;
	}

	public void setLicensedProducts(String licensedProducts) {
		this.licensedProducts = licensedProducts;
	}

	public String getThisProduct() {
		return thisProduct;
	}

	public void setThisProduct(String thisProduct) {
		this.thisProduct = thisProduct;
	}
}
