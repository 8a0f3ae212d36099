/*
 * Adds purchase details to a content item: purchase date, subscription expiry and status, pricing
 * model, terms, version, and flags for free, compatible, update-available and history-valid. It
 * reports purchased() as true and type 5. One constructor copies the extra fields from another
 * purchased item. Limited-time expiry is read from the inherited history data.
 */
package com.brilavex.app.hornbill.model;

/**
 * A model object which represents content that has been purchased.
 * 
 */
public class PurchasedContent extends Content {

    private String purchaseDate;

    private String subscriptionExpiration;

    private String pricingModel;

    private String terms;

    private String labelLine;

    private boolean free;

    private boolean compatible;

    private boolean updateAvailable;

    private boolean subscriptionExpired;

    private boolean subscriptionCancelled;

    private String version;

    private boolean isHistoryValid;

    /**
     * Creates an item whose purchase fields all keep their Java defaults.
     */
    public PurchasedContent() {
    }

    /**
     * The parent constructor copies the base content fields.
     */
    public PurchasedContent(Content copy) {
        super(copy);

        // The purchase fields are copied only when the source is itself a PurchasedContent. A
        // plain Content source leaves them at their defaults.
        if (copy instanceof PurchasedContent) {
            PurchasedContent c = (PurchasedContent) copy;

            purchaseDate = c.purchaseDate;
            // purchaseURL is an inherited field; it is copied only in this branch.
            purchaseURL = c.purchaseURL;
            subscriptionExpiration = c.subscriptionExpiration;
            pricingModel = c.pricingModel;
            terms = c.terms;
            labelLine = c.labelLine;
            free = c.free;
            compatible = c.compatible;
            updateAvailable = c.updateAvailable;
            subscriptionExpired = c.subscriptionExpired;
            version = c.version;
            isHistoryValid = c.isHistoryValid;
        }
    }

    public String getPricingModel() {
        return pricingModel;
    }

    public void setPricingModel(String pricingModel) {
        this.pricingModel = pricingModel;
    }

    public String getPurchaseDate() {
        return purchaseDate;
    }

    public void setPurchaseDate(String purchaseDate) {
        this.purchaseDate = purchaseDate;
    }

    public String getSubscriptionExpiration() {
        return subscriptionExpiration;
    }

    public void setSubscriptionExpiration(String subscriptionExpiration) {
        this.subscriptionExpiration = subscriptionExpiration;
    }

    public boolean isSubscriptionExpired() {
        return subscriptionExpired;
    }

    public void setSubscriptionExpired(boolean subscriptionExpired) {
        this.subscriptionExpired = subscriptionExpired;
    }

    public String getTerms() {
        return terms;
    }

    public void setTerms(String terms) {
        this.terms = terms;
    }

    public boolean isUpdateAvailable() {
        return updateAvailable;
    }

    public void setUpdateAvailable(boolean updateAvailable) {
        this.updateAvailable = updateAvailable;
    }

    public boolean isCompatible() {
        return compatible;
    }

    public void setCompatible(boolean compatible) {
        this.compatible = compatible;
    }

    public boolean isFree() {
        return free;
    }

    public void setFree(boolean free) {
        this.free = free;
    }

    @Override
    public boolean purchased() {
        return true;
    }

    @Override
    public int getType() {
        // The fixed type code 5 for purchased content.
        return 5;
    }

    public String getVersion() {
        return version;
    }

    public void setVersion(String version) {
        this.version = version;
    }

    public void setLabelLine(String labelLine) {
        this.labelLine = labelLine;
    }

    public String getLabelLine() {
        return labelLine;
    }

    public boolean isSubscriptionCancelled() {
        return subscriptionCancelled;
    }

    public void setSubscriptionCancelled(boolean subscriptionCancelled) {
        this.subscriptionCancelled = subscriptionCancelled;
    }

    public void setHistoryValid(boolean historyValid) {
        isHistoryValid = historyValid;
    }

    public boolean isHistoryValid() {
        return isHistoryValid;
    }

    public boolean isLimitedTimeExpired() {
        // Delegates to historyData, so that field must be set before this is called.
        return historyData.isLimitedTimeExpired();
    }
}
