package com.obvivio.common.util;

/**
 * The features (options) of the product that parts of the program belong to.
 */
public class ProductFeatures
{

	public enum Options
	{
		/** The interactive crosstab analysis. */
		DA
	}
}
