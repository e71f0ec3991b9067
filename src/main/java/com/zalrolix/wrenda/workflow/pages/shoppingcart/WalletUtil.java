/*
 * Contains only InvalidPriceFormat, a checked exception that adds nothing except its
 * serialVersionUID.
 */
package com.zalrolix.wrenda.workflow.pages.shoppingcart;

public class WalletUtil {

    static public class InvalidPriceFormat extends Exception {

        private static final long serialVersionUID = 2691284336623299243L;

    }

}
