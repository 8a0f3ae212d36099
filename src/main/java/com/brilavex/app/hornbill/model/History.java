/*
 * Keeps purchased content as a category whose visible children are also indexed by the string form
 * of their id. A second table holds hidden entries, which no longer show in the category but can
 * still be looked up. addToHistory replaces any entry with the same id and stores either the given
 * PurchasedContent or a copy built by setContentOnHistory. checkForHistoryData hands a content
 * item the stored HistoryData, and removeChildById, hideChild and reset keep both tables in step
 * with the parent category.
 */
package com.brilavex.app.hornbill.model;

import com.brilavex.common.logger.Logger;
import com.brilavex.common.utils.Persistent;
import com.brilavex.logger.hornbill.HLogger;
import com.brilavex.utils.hornbill.HornbillPlatformAdapter;

import java.util.Enumeration;
import java.util.Hashtable;

/**
 * A History category holding purchased content, keyed by id, with support for
 * hiding entries.
 */
public class History extends Category
{
    private boolean isReceived = false;
    /**
     * Visible children keyed by "" + id. Every lookup in this class builds its key the same way,
     * so keys must stay in that string form.
     */
    private Hashtable keyedChildren = new Hashtable(); 
    private Hashtable hiddenChildren = new Hashtable();
    
    /**
     * Only PurchasedContent is accepted, and only when no visible child has the same id; any other
     * node, or a duplicate, is dropped without notice. Hidden entries are not checked here.
     */
    @Override
    public void addChild(CatalogNode child)
    {
        if (child instanceof PurchasedContent && keyedChildren.get("" + child.getId()) == null )
        {
            super.addChild(child);
            keyedChildren.put("" + child.getId(), child);
        }
        
    }
    
    public void addToHistory(Content c)
    {

        // Removing an existing visible or hidden entry first means the new content replaces it
        // instead of being refused by addChild's duplicate check.
        if(getAnyChildById("" + c.getId()) != null)
        {
            HLogger.warn("Content already exists in the history!");
            removeChildById("" + c.getId());
        }

        // A PurchasedContent is stored as the same object, with its update flag cleared.
        if (c instanceof PurchasedContent)
        {
            PurchasedContent pc = (PurchasedContent) c;
            pc.setUpdateAvailable(false);
            addChild(c);   
            return;
        }
        PurchasedContent newc = new PurchasedContent();
        setContentOnHistory(c, newc);     
        Enumeration options = c.getPurchaseOptions();
        while (options.hasMoreElements())
        {
            PurchaseOption purchaseOption = (PurchaseOption)options.nextElement();
            newc.addPurchaseOption(purchaseOption);
        }
        addChild(newc);
    }
    
    /**
     * Copies the listing fields onto the target and passes the source's effective
     * isPurchaseRequired, so a Trial Period price line is stored as false while the price line
     * itself is not copied. Options are cleared and re-added, and because each add goes to the
     * front, source options A, B end up as B, A. Null previews are skipped.
     */
    public static void setContentOnHistory(Content content, PurchasedContent newContent)
    {
        Logger.info("Set Content on History");

        newContent.setDescription(content.getDescription());
        newContent.setId(content.getId());
        newContent.setOriginalId(content.getOriginalId());
        for (int a = 0; a < content.getPreviewCount(); a++)
        {
            if (content.getPreview(a) != null)
            {
                newContent.addPreview(content.getPreview(a));
            }

        }
        newContent.setLoaded(true);
        newContent.setName(content.getName());
        newContent.setPublisher(content.getPublisher());
        newContent.setPublisherEmail(content.getPublisherEmail());
        newContent.setPurchaseURL(content.getPurchaseURL());
        newContent.setRating(content.getRating());
        newContent.setRatingCount(content.getRatingCount());
        newContent.setThumbnailURL(content.getThumbnailURL());
        newContent.setTitle(content.getTitle());
        newContent.setSize(content.getSize());
        newContent.setLocator(content.getLocator());
        newContent.setAgeRating(content.getAgeRating());
        newContent.setContentType(content.getContentType());
        newContent.setIsPurchaseRequired(content.isPurchaseRequired());
        newContent.setKeyword(content.getKeyword());
        newContent.setUserRating(content.getUserRating());
        newContent.setContentNetworkUsage(content.getContentNetworkUsage());
        newContent.setCloud(content.isCloud());
        newContent.setPurchased(content.isPurchased());

        // Only a PurchasedContent source carries download, history-valid, subscription-cancelled
        // and free flags to copy.
        if (content instanceof PurchasedContent)
        {
            PurchasedContent pc = (PurchasedContent) content;
            newContent.setDownloaded(pc.isDownloaded());
            newContent.setHistoryValid(pc.isHistoryValid());
            newContent.setSubscriptionCancelled(pc.isSubscriptionCancelled());
            newContent.setFree(pc.isFree());
        }
        
        Enumeration pcEnum = content.getPurchaseOptions();
        newContent.clearPriceOptions();
        while (pcEnum.hasMoreElements())
        {
            PurchaseOption p = (PurchaseOption) pcEnum.nextElement();
            newContent.addPurchaseOption(p);
        }
        
        // The version is taken from the platform adapter's installed version number for the new
        // item.
        newContent.setVersion(HornbillPlatformAdapter.getInstance().getInstalledVersionNumber(newContent));
    }
    
    
    /**
     * If a content item is in the history, this item of content needs to know about
     * it. 
     */
    public void checkForHistoryData(Content c)
    {
        // Looks among visible entries first, then hidden ones. A content item with no entry keeps
        // its existing history data, and only a warning is logged.
        PurchasedContent pc;
        pc = getPurchasedContent(c.getId());
        if (pc == null)
        {
            pc = (PurchasedContent) hiddenChildren.get("" + c.getId());
        }
        if (pc != null)
        {
            c.setHistoryData(pc.getHistoryData());
        }
        else
        {
            HLogger.warn("No history for content " + c.getName());
        }
    }

    public PurchasedContent getPurchasedContent(Persistent id)
    {
        return (PurchasedContent)keyedChildren.get(""+id);
    }
    
    public PurchasedContent getHiddenChild(Persistent id)
    {
        return (PurchasedContent)hiddenChildren.get(""+id);
    }

    @Override
    public void reset()
    {
        super.reset();
        keyedChildren.clear();
        hiddenChildren.clear();
    }
    
    @Override
    public int getType()
    {
        return 7;
    }

    /**
     * Visible children come from the parent's lookup, hidden ones from the hidden table.
     */
    public CatalogNode getAnyChildById(String id)
    {
        CatalogNode n = super.getChildById(id);
        if(n == null)
        {
            n = (CatalogNode) hiddenChildren.get(id);
        }
        return n;
    }

    public void removeChild(PurchasedContent c)
    {
        String id = "" + c.getId();
        removeChildById(id);
    }
    
    /**
     * Removes the id from both tables and from the parent, so it works on visible and hidden
     * entries alike.
     */
    @Override
    public void removeChildById(String cid)
    { 
        keyedChildren.remove(cid);
        hiddenChildren.remove(cid);
        super.removeChildById(cid);
    }
    
    /**
     * Moves a visible entry into the hidden table and out of the parent's children, then clears
     * the menu state. The id must be in the visible table, because Hashtable does not accept the
     * null value a missing entry would give.
     */
    public void hideChild(PurchasedContent c)
    {
        String id = "" + c.getId();
        PurchasedContent child = (PurchasedContent) keyedChildren.get(id);
        keyedChildren.remove(id);
        hiddenChildren.put(id,child);
        super.removeChildById(id);
        setMenuState(null);
    }
}
