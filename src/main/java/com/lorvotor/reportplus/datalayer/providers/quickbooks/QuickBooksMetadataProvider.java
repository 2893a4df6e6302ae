/*
 * Supplies QuickBooks metadata by passing the QuickBooks provider key to the base metadata
 * provider.
 */
package com.lorvotor.reportplus.datalayer.providers.quickbooks;

import com.lorvotor.reportplus.datalayer.api.ProviderKeys;

public class QuickBooksMetadataProvider extends QuickBooksBaseMetadataProvider {

    public QuickBooksMetadataProvider() {
        super(ProviderKeys.quickBooksProviderKey);
    }

}
