/*
 * Decides which pricing options and purchase histories still count as valid. cleanPricing narrows
 * a pricing array to a single free option when one exists. isHistoryValid checks a history's
 * purchase, device and download state, then branches on its pricing label line. For trial-period
 * items it also verifies the stored license and, when that fails, deletes it and asks the given
 * client for a new one. The authenticator is built lazily from the context stored by init, so init
 * must run before any trial check reaches license authentication.
 */
package com.cybemex;

import com.brilavex.common.app.ApplicationDelegate;
import com.brilavex.common.app.ClockworkApplication;
import com.brilavex.common.logger.Logger;
import com.brilavex.common.utils.PlatformAdapter;
import com.brilavex.logger.hornbill.HLogger;
import com.brilavex.network.hornbill.ODPClient;
import com.sun.cds.shopping.proxy.data.HistoryData;
import com.sun.cds.shopping.proxy.data.PricingResponse;
import com.pelvatix.vcast.apps.LicenseAuthenticator;
import com.pelvatix.vcast.apps.LicenseManager;

public class ValidPricingOptions {

    /**
     * Built once by getAuthenticator and shared by every later call; the lazy creation is not
     * synchronized.
     */
    protected static LicenseAuthenticator authenticator;
    protected static ApplicationDelegate context = null;

    public static void init(
            ApplicationDelegate cont) {
        context = cont;
    }

    /**
     * Whatever context is stored at the first call is captured for good; if init has not run yet,
     * the authenticator is built with a null context and kept.
     */
    private static LicenseAuthenticator getAuthenticator() {
        if (authenticator == null) {
            authenticator = new LicenseAuthenticator(
                    context);
        }
        return authenticator;
    }

    public static PricingResponse[] cleanPricing(
            PricingResponse[] validPricingResponses,
            HistoryData historyItem) {
        // A free option, if there is one, is the only one offered
        PricingResponse[] retArray;
        // Scans in order and returns only the first free entry, e.g. [paid, freeA, freeB] yields
        // [freeA]; with no free entry the same array object comes back, and an empty array returns
        // empty.
        for (int i = 0; i < validPricingResponses.length; i++) {
            if (validPricingResponses[i].isIsFree()) {
                retArray = new PricingResponse[] {
                    validPricingResponses[i]
                };
                return retArray;
            }
        }
        retArray = validPricingResponses;
        return retArray;
    }

    // A history is valid if no purchase is required, it is on the device and downloaded,
    // and whichever time limit its pricing has has not expired
    public static boolean isHistoryValid(
            boolean isPurchaseRequired,
            HistoryData history,
            ODPClient hornbillClient) {
        // Any of the three conditions rejects the history before its pricing is looked at.
        if (isPurchaseRequired || !history.isOnDevice() || !history.isDownloaded()) {
            Logger.warn("History is not valid. Default invalidation.");
            return false;
        }

        else if (history.getPricing().getLabelLine().equalsIgnoreCase(
                "Recurring Downloads")) {
            return true;
        }

        else if (history.getPricing().getLabelLine().equalsIgnoreCase(
                "Trial Period")) {
            // An expired trial is rejected before any license is read or fetched.
            if (history.isLimitedTimeExpired()) {
                Logger.warn("History is not valid. Limited time trial expired.");
                return false;
            }
            // make sure that there is a License
            String kw = history.getKeyword();
            byte[] license = LicenseManager.readLicense(kw);
            boolean licenseValid = false;
            // A missing local license leaves licenseValid false, which sends the call to the
            // server path below.
            if (license != null) {
                licenseValid = getAuthenticator().checkLicense(
                        license,
                        kw);
            }
            // if not valid, refresh license from server
            if (licenseValid) {
                return true;
            } else {
                PlatformAdapter adapter = ClockworkApplication
                        .getPlatformAdapter();
                try {
                    // The stale license is removed before a new one is requested; if removal
                    // throws, the failure is only logged, and a failure of that logging itself
                    // ends the check as invalid.
                    LicenseManager.deleteLicense(kw);
                } catch (Exception e) {
                    try {
                        HLogger.warn("Caught exception removing license for "
                                + kw);
                    } catch (Exception e2) {
                        Logger.warn("Couldn't get license in ValidPricingOptions.");
                        return false;
                    }
                }

                try {
                    // The new license is requested with the device MSISDN and ESN; it is checked
                    // but not stored here, and any exception in this block makes the history
                    // invalid.
                    license = hornbillClient.getLicense(
                            adapter.getMSISDN(),
                            adapter.getESN(),
                            kw);
                    HLogger.info("ValidPricingOptions.isHistoryValid(): Downloaded new license from server.");
                    HLogger.info("  "
                            + (license == null ? "NULL license!!" : license.toString()));
                    licenseValid = getAuthenticator().checkLicense(
                            license,
                            kw);
                    Logger.info("Trial license history is valid: "
                            + licenseValid);
                    return licenseValid;
                } catch (Exception e) {
                    Logger.warn("Couldn't get license in ValidPricingOptions.");
                    return false;
                }
            }
        }

        else if (history.getPricing().getLabelLine().equalsIgnoreCase(
                "Subscription")) {
            if (history.isSubscriptionExpired()) {
                Logger.warn("History is not valid. Subscription expired.");
                return false;
            }
            return true;
        }

        else if (history.getPricing().getLabelLine().equalsIgnoreCase(
                "Per Period")) {
            if (history.isLimitedTimeExpired()) {
                Logger.warn("History is not valid. Limited time period expired.");
                return false;
            }
            return true;
        }

        else if (history.getPricing().getLabelLine().equalsIgnoreCase("Free")) {
            return true;
        }

        else if (history.getPricing().getLabelLine().equalsIgnoreCase(
                "First Download")) {
            return true;
        }
        // Any label not matched above, or none of the earlier returns, ends here as invalid.
        Logger.warn("History is not valid. Default invalidation.");
        return false;
    }
}
