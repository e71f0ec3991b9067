/*
 * One quantity band of a size's price table: inclusive bounds, free count and unit price.
 */
package com.alnoro.freeprints.remoteconfig;

class PriceTier{
	public int lowNum;
	public int highNum;
	public int freeNum;
	public float price;
}
