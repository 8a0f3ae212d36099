package com.brilavex.app.hornbill;

import com.brilavex.app.hornbill.cache.HornbillCache;
import com.brilavex.app.hornbill.model.Advertisement;
import com.brilavex.app.hornbill.model.AdvertisementSet;
import com.brilavex.common.network.TransactionPool;
import com.brilavex.common.utils.FileUtils;
import com.brilavex.common.utils.Persistent;
import com.brilavex.logger.hornbill.HLogger;
import com.brilavex.network.hornbill.AdFetchListener;

import java.util.Hashtable;
import java.util.Timer;
import java.util.TimerTask;
import java.util.Vector;

/**
 * Queue that cycles through delivering ad stubs to seperate targets on the View
 * layer.
 */
public class AdAgency implements AdFetchListener {
    /**
     * Milliseconds, as passed to Timer.schedule.
     */
    private static final long	AD_DISPLAY_DELAY	= 1000;

    // for scheduling ad display and downloads
    public static final int		TYPE_SPLASH			= 0;
    public static final int		TYPE_CATEGORY		= 1;
    public static final int		TYPE_LOADING		= 2;
    public static final int		CATEGORY_NONE		= -1;

    /**
     * Created eagerly, so there is a single agency for the whole application.
     */
    private static AdAgency	   instance				= new AdAgency();

    public static AdAgency getInstance() {
        return instance;
    }

    // the stores we'll grab images from asynchronously
    private TransactionPool	   pool;
    private HornbillCache	   cache;

    // Displayer/ad we're currently scheduling
    private AdDisplayer		   recipient;
    private Advertisement	   currentAd;
    private Advertisement	   markedAd;	// ad that was marked for follow-on

    // Timer for delivering show ads
    private TimerTask		   activeTask;

    // Ads we use
    private int				   currentType;
    private Persistent		   currentID;
    private AdvertisementSet   splashAds;
    private AdvertisementSet   categoryAds;
    private AdvertisementSet   loadingAds;

    // just the ones for the category
    private AdvertisementSet   currentCategoryAds;

	// category ads for all categories
    private Hashtable		   allCategoryAds;
    private AdvertisementSet   emptyAds;

    // timer for sequencing ads
    private Timer			   timer			   = new Timer();

    private ImageDepot		   depot;

    private UsageTracker	   tracker			   = UsageTracker.getInstance();
    private String			   deviceID;

    private AdAgency() {
		// initialize all the variables
        splashAds = new AdvertisementSet();
        categoryAds = new AdvertisementSet();
        loadingAds = new AdvertisementSet();
        currentCategoryAds = new AdvertisementSet();
        allCategoryAds = new Hashtable();
        emptyAds = new AdvertisementSet();
    }

    public void init(TransactionPool pool, ImageDepot depot) {
        this.pool = pool;
        this.cache = HornbillCache.getInstance();

        this.recipient = null;
        this.currentAd = null;
        this.depot = depot;
    }

    /**
     * Runs on its own thread because of the RMS reads. The set names used here are the same names
     * adsRetrieved matches and persists under. Delivery starts as soon as loading is done.
     */
    public void load() {
        new Thread() {
            public void run() {
                splashAds = new AdvertisementSet();
                categoryAds = new AdvertisementSet();
                loadingAds = new AdvertisementSet();
                currentCategoryAds = new AdvertisementSet();

                FileUtils.loadRmsObject("splash", splashAds);
                FileUtils.loadRmsObject("categories", categoryAds);
                FileUtils.loadRmsObject("loading", loadingAds);

                checkAds(splashAds);
                checkAds(categoryAds);
                checkAds(loadingAds);

                scheduleNextAd(0);
            }
        }.start();
    }

    public synchronized void subscribe(AdDisplayer recipient, int adType) {
        subscribe(recipient, adType, null);
    }

    /**
     * Only one recipient is served at a time. A new subscription replaces the previous one and
     * cancels any pending delivery.
     */
    public synchronized void subscribe(AdDisplayer recipient, int adType, Persistent categoryID) {
        this.recipient = recipient;
        this.currentType = adType;
        this.currentID = categoryID;

        this.scheduleNextAd(0);
    }

    /**
     * Runs on the timer thread and is synchronized with subscribe. With no recipient, nothing is
     * shown and nothing is rescheduled.
     */
    private synchronized void deliverNextAd() {
        if (this.recipient != null) {
            this.currentAd = null;
            AdvertisementSet adSet = null;

			// choose the right ad set
            if (this.currentType == TYPE_CATEGORY) {
                if (this.currentID != null) {
                    // need to make sure and reset everything about the current category ads for call this call
                    currentCategoryAds.reset();
                    // Per-category sets are stored under "category" followed by the id. A data
                    // version of -1 falls back to the general category set.
                    String key = "category" + this.currentID;
                    FileUtils.loadRmsObject(key, currentCategoryAds);

                    if (currentCategoryAds.getDataVersion() != -1) {
                        this.checkAds(currentCategoryAds);
                        adSet = currentCategoryAds;

						// When we've already got an RMS store for the ad, let's load it up and store it away for safekeeping.
                        if (!this.allCategoryAds.contains(key)) {
                            AdvertisementSet tmp = new AdvertisementSet();
                            FileUtils.loadRmsObject(key, tmp);
                            this.allCategoryAds.put(key, tmp);
                        }
                    }
                }

                if (adSet == null)
                    adSet = categoryAds;
            } else if (currentType == TYPE_LOADING)
                adSet = loadingAds;
            else if (currentType == TYPE_SPLASH)
                adSet = splashAds;

			// see if we have a resident ad to display
            if (adSet != null) {
                // Shows the ad at the display index and advances it. For example, size 3 and index
                // 2 give cursor 2 and a next index of 0. An empty set schedules nothing, so
                // delivery stops until the next subscribe or adsRetrieved.
                Vector ads = adSet.getAds();
                int size = ads.size();
                for (int i = 0; i < size; i++) {
                    int cursor = (adSet.getDisplayIndex() + i) % size;
                    Advertisement ad = (Advertisement) ads.elementAt(cursor);
                    String url = ad.getImageURL();
                    adSet.setDisplayIndex((cursor + 1) % size);
                    this.currentAd = ad;

                    // The image URL string is what the displayer receives.
                    recipient.displayAd(url);

                    tracker.recordImpression(ad.getId());
                    // Written back after every impression.
                    FileUtils.setRmsObject(adSet.getName(), adSet);

                    // Each shown ad schedules the next one after its own display time, which keeps
                    // the rotation running.
                    scheduleNextAd(ad.getDisplayTime());

                    break;
                }
            }
        }
    }

	/** returns all ads associated with the category */
    public Vector getAllAds(Persistent categoryID) {
        String key = "category" + categoryID;
        AdvertisementSet cat = (AdvertisementSet) allCategoryAds.get(key);
        if (cat == null) {
            cat = emptyAds;
		}
        return cat.getAds();
    }

    /**
     * Returns null for a category that has never been stored.
     */
    public AdvertisementSet getAdsForCategory(Persistent categoryID) {
        String key = "category" + categoryID;
        return (AdvertisementSet) allCategoryAds.get(key);
    }

	// schedule delivery of the next advertisement
    private synchronized void scheduleNextAd(long delay) {
        // At most one delivery is pending; scheduling again replaces it.
        if (activeTask != null) { activeTask.cancel(); }

        activeTask = new TimerTask() {
            public void run() {
                deliverNextAd();
            }
        };
        timer.schedule(activeTask, delay);
    }

    public void follow(boolean markedAction) {
        // true follows the ad saved by mark(), false follows the one on screen now.
        Advertisement ad = markedAction ? markedAd : this.currentAd;
        if (ad != null) {
            String url = ad.getAction();
            if (url != null && url.startsWith("vzw://")) {
                CatalogUIDispatcher.dispatch(url);
            } else if (url != null && url.startsWith("http")) {
                // for http and https
                HornbillApplication.getPlatformAdapter().browseURL(url);
            }
            tracker.recordHit(ad.getId());
        }
    }

    public void mark() {
        if (this.currentAd != null) {
            String action = this.currentAd.getAction();
            // Only an ad with a non-empty action is marked. Otherwise the earlier mark is kept.
            if ((action != null) && (action.length() > 0)) {
                markedAd = currentAd;
            }
        }
    }

    /**
     * Replaces the set matching the name and persists it only when its data version changes. A
     * name that matches no set is compared against version 0. A null set or name is ignored.
     */
    public void adsRetrieved(AdvertisementSet ads) {
        int oldVersion = 0;
        if (ads != null) {
            String adName = ads.getName();
            if (adName != null) {
                if (adName.equals("splash")) {
                    oldVersion = splashAds.getDataVersion();
                    splashAds = ads;
                } else if (adName.equals("categories")) {
                    oldVersion = categoryAds.getDataVersion();
                    categoryAds = ads;

                    // see all categories as well
                    allCategoryAds.put(ads.getName(), ads);
                } else if (adName.equals("loading")) {
                    oldVersion = loadingAds.getDataVersion();
                    loadingAds = ads;
                }

                checkAds(ads);

                if (oldVersion != ads.getDataVersion()) {
                    FileUtils.setRmsObject(adName, ads);
                }

				// schedule our next delivery of ads
                scheduleNextAd(AD_DISPLAY_DELAY);
            }
        }
    }

	// Ad sets are not filtered.
    private void checkAds(AdvertisementSet adSet) {
    }

    public void error(Throwable t) {
        // A failed fetch only logs, and the current sets stay in use.
        HLogger.warn("Failed to retrieve ads", t);
    }

    public Advertisement getMarkedAd() {
        return this.markedAd;
    }

    public void clearMarkedAd() {
        this.markedAd = null;
    }

    /**
     * Cancels the timer along with any pending delivery. The agency is one per process, and a
     * process that outlives an exit (the phone kills it; Robolectric does not) schedules again on
     * a new timer.
     */
    public void destory() {
        if (this.timer != null){
            this.timer.cancel();
            this.timer = new Timer();
        }
    }

}
