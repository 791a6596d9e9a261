// Stand-in for OpenIAB (org.onepf.oms, not served): the purchases a store reports.
package org.onepf.oms.appstore.googleUtils;

import java.util.ArrayList;
import java.util.List;

public class Inventory {
    private final List<Purchase> purchases = new ArrayList<>();

    public void addPurchase(Purchase purchase) {
        // Duplicate SKUs stay here, whereas OpenIAB's inventory keys purchases by SKU.
        purchases.add(purchase);
    }

    public List<Purchase> getAllPurchases() {
        return new ArrayList<>(purchases);
    }
}
