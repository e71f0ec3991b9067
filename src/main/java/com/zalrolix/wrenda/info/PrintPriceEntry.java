package com.zalrolix.wrenda.info;

/**
 * One page-count tier of a product's price table: from min to max pages, each page beyond the
 * free ones costs price.
 */
public class PrintPriceEntry {
    public int min;
    public int max;
    public int free;
    public float price;
}
