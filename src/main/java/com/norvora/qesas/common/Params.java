/*
 * Holds the key string used for a page number value.
 */
package com.norvora.qesas.common;

public class Params {
    public final static String PAGE_NUMBER = "Page_Number";
}
