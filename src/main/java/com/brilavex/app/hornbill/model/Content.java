/*
 * Models one catalog item that can be bought, with publisher details, purchase options, previews,
 * ratings and download state, and writes itself to and reads itself back from a binary stream.
 * encode and decode must keep the same field order, after the parent's fields, because decode
 * relies on the stream layout. Download and on-device state is held both in this object's own
 * flags and in an attached HistoryData. Which of the two isDownloaded reports depends on the
 * application's server type, and setDownloaded and setIsOnDevice update both. Purchase options are
 * kept newest first, and the effective purchase requirement also depends on the price line.
 */
package com.brilavex.app.hornbill.model;

import com.brilavex.app.hornbill.HornbillApplication;
import com.brilavex.common.utils.Persistent;
import com.brilavex.common.utils.Utils;
import com.brilavex.logger.hornbill.HLogger;
import com.sun.cds.shopping.proxy.data.HistoryData;
import com.sun.cds.shopping.proxy.data.PricingResponse;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Enumeration;
import java.util.Vector;

public class Content extends CatalogNode
{
    /**
     * Reported by getDataVersion as the data version of this class's serialized form.
     */
    private static final int VERSION = 19;
    protected String publisher = ""; 
    protected String publisherEmail = ""; 
    protected String description = ""; 
    protected Vector previews; 
    protected long size; 
    protected String purchaseURL = ""; 
    /**
     * Both ratings start at -1 until set; encode and decode carry them as plain ints, so -1
     * survives a round trip.
     */
    protected int rating = -1; 
    protected int userRating = -1; 
    protected String thumbnailURL = ""; 
    protected String ageRating = ""; 
    protected String contentType = ""; 
    protected String keyword = ""; 
    protected int ratingCount; 
    protected String transactionId = ""; 
    protected String locator = ""; 
    protected String lbsMessage = ""; 
    protected boolean unsubscribeAvailable; 
    protected boolean isPurchaseRequired; 
    protected String downloadUrl; 
    protected Object downloadObject; 
    protected Persistent originalId; 
    protected String contentNetworkUsage; 
    protected boolean isDownloaded;
    protected boolean isOnDevice;
    protected boolean cloud;
    public boolean isCompleteDownloaded;     

    private History history; 
    private boolean isPurchased;
    protected HistoryData historyData;
    /**
     * Purchase options, newest first: addPurchaseOption inserts at index 0, so getPrice shows the
     * option added last.
     */
    protected Vector prices; 
    /**
     * Optional price line. encode writes a presence flag before it, so null survives a round trip.
     * A value of Trial Period, in any case, turns isPurchaseRequired off.
     */
    protected String priceLine; 
    protected String priceId;

    /**
     * Starts with empty preview and option vectors; every string field that encode writes already
     * defaults to an empty string.
     */
    public Content()
    {
        previews = new Vector();
        prices = new Vector();
    }

    /**
     * Copies the listing fields, but assigns the source's prices and previews vectors rather than
     * copying them, so adding or removing an option or preview on either object changes both. The
     * download and on-device flags, cloud, isPurchased, priceLine, priceId, historyData and
     * lbsMessage are not copied and keep their defaults.
     */
    public Content(Content c)
    {
        super(c);
        this.title = c.title;
        this.publisher = c.publisher;
        this.publisherEmail = c.publisherEmail;
        this.prices = c.prices;
        this.description = c.description;
        this.previews = c.previews;
        this.size = c.size;
        this.purchaseURL = c.purchaseURL;
        this.rating = c.rating;
        this.ratingCount = c.ratingCount;
        this.userRating = c.userRating;
        this.thumbnailURL = c.thumbnailURL;
        this.ageRating = c.ageRating;
        this.contentType = c.contentType;
        this.keyword = c.keyword;
        this.locator = c.locator;
        this.unsubscribeAvailable = c.unsubscribeAvailable;
        this.locator = c.locator;
        this.isPurchaseRequired = c.isPurchaseRequired;
        this.unsubscribeAvailable = c.unsubscribeAvailable;
        this.transactionId = c.transactionId;
        this.downloadUrl = c.downloadUrl;
        this.downloadObject = c.downloadObject;
        this.originalId = c.originalId;
        this.contentNetworkUsage = c.contentNetworkUsage;
    }

    public void setLBSMessage(String lbsMessage)
    {
        this.lbsMessage = lbsMessage;
    }
    
    public String getLBSMessage()
    {
        return lbsMessage;
    }
    
    public String getTransactionId()
    {
        return this.transactionId;
    }
    
    public String getDownloadUrl()
    {
        return this.downloadUrl;
    }
    
    public Object getDownloadObject()
    {
        return this.downloadObject;
    }

    public String getDescription()
    {
        return description;
    }
    
    public Persistent getOriginalId()
    {
        return originalId;
    }
    
    public void setOriginalId(Persistent id)
    {
        this.originalId = id;
    }
    
    /**
     * A null description is ignored and the previous value kept.
     */
    public void setDescription(String description)
    {
        if (description != null)
            this.description = description;
    }

    public void setTransactionId(String trans)
    {
        this.transactionId = trans;
    }
    
    public void setDownloadUrl(String downloadUrl)
    {
        this.downloadUrl = downloadUrl;
    }
    
    public void setDownloadObject(Object downloadObject)
    {
        this.downloadObject = downloadObject;   
    }

    /**
     * Throws ArrayIndexOutOfBoundsException for an index outside 0 to getPreviewCount()-1, as
     * Vector.elementAt does.
     */
    public Preview getPreview(int index)
    {
        return (Preview) previews.elementAt(index);
    }

    /**
     * Skips a preview the vector already contains by equals, so repeated adds keep one copy.
     */
    public void addPreview(Preview p)
    {
         if(previews.contains(p) == false)
         {
             previews.addElement(p);
        }
    }
    
    public void setContentNetworkUsage(String contentNetworkUsage)
    {
        this.contentNetworkUsage = contentNetworkUsage;
    }

    public String getContentNetworkUsage()
    {
        return this.contentNetworkUsage;
    }

    public void setPurchased(boolean isPurchased)
    {
        this.isPurchased = isPurchased;
    }

    public boolean isPurchased()
    {
        return isPurchased ;
    }

    public void removePreviews()
    {
        previews.removeAllElements();
    }

    public int getPreviewCount()
    {
        return previews.size();
    }
    
    public Enumeration getPurchaseOptions()
    {
        return prices.elements();
    }

   public int getNumberOfPurchaseOptions()
   {
       return prices.size();
   }

    /**
     * Counts by walking getCleanPricingOptions. Because that copies every option, the result
     * matches getNumberOfPurchaseOptions, but each option examined is also logged.
     */
    public int getNumberOfDisplayablePricingOptions()
    {
        Enumeration options = getCleanPricingOptions();

        int ii = 0;
        while (options.hasMoreElements())
        {
            options.nextElement();

            ii += 1;
        }

        return ii;
    }

    /**
     * New options go to the front, so options added A then B enumerate as B, A; an option already
     * present by equals is ignored.
     */
    public void addPurchaseOption(PurchaseOption p)
    {
         if(prices.contains(p) == false)
         {
             prices.insertElementAt(p,0);
         }
    }

     /**
      * Shows the display text of the front option, which is the one added most recently, or an
      * empty string when there are no options.
      */
     public String getPrice()
    {
        if (prices.size() > 0)
            return ((PurchaseOption) prices.elementAt(0)).getDisplay();
        else
            return "";
    }

     /**
      * Returns null when index is at least the option count. A negative index never matches the
      * counter, so it also ends in null. For options [B, A], index 1 returns A.
      */
     public PurchaseOption getPurchaseOption(int index)
    {
        if (index >= prices.size())
            return null;

        Enumeration options = getPurchaseOptions();

        int ii = 0;
        while (options.hasMoreElements())
        {
            PurchaseOption price = (PurchaseOption)options.nextElement();

            if (ii == index)
                return price;

            ii += 1;
        }
    
        return null;
    }
     
     /**
      * Linear search by pricing id; the first match in front-to-back order wins, and null is
      * returned when none matches.
      */
     public PurchaseOption getPurchaseOptionById(String idStr)
     {
       PurchaseOption p = null; 
       for(int ii=0;ii < prices.size();ii++)
        {
            p = (PurchaseOption) prices.elementAt(ii);
            if(p.getPricingID().equals(idStr))
            {
                return p;
            }
        }
       return null;
     }
     
     /**
      * Matches an option whose display and label equal the response's price line and label line;
      * null when none does.
      */
     public PurchaseOption getPurchaseOptionByPricingResponse(PricingResponse r)
     {
         PurchaseOption p = null;
         for(int ii=0;ii < prices.size();ii++)
         {
             p = (PurchaseOption) prices.elementAt(ii);
             if(p.getDisplay().equals(r.getPriceLine()) && p.getLabel().equals(r.getLabelLine())){
                 return p;
             }         
         }
         return null;
     }

    public String getPublisher()
    {
        return publisher;
    }

    public void setPublisher(String s)
    {
        if (s != null)
            publisher = s;
    }

    public String getPublisherEmail()
    {
        return publisherEmail;
    }

    public void setPublisherEmail(String s)
    {
        if (s != null)
            publisherEmail = s;
    }

    /**
     * Maps a null age rating to an empty string; encode writes through this getter, so a null is
     * stored as an empty string.
     */
    public String getAgeRating()
    {
        if (ageRating == null)
            return "";
        
        return ageRating;
    }

    /**
     * Stores null as an empty string, whereas setPublisher and setDescription ignore a null and
     * setPurchaseURL keeps it.
     */
    public void setAgeRating(String s)
    {
        if (s == null)
            s = "";

        ageRating = s;
    }

    @Override
    public int getType()
    {
        return 2;
    }

    public String getFormattedSize()
    {
        return getFormattedSize(false);
    }

    /**
     * Without forceMonFormat, sizes under 1024 print as bytes and sizes under 1 MB as whole KB, so
     * 2048 gives 2 KB. Larger sizes, and every size when forced, print as megabytes with exactly
     * three fraction digits.
     */
    public String getFormattedSize(boolean forceMonFormat)
    {
        if(forceMonFormat == false)
        {
            if (size < 1024) //< 1 kilobyte
               return size + " bytes";

            if (size < 1024L * 1024) // < 1 megabyte
               return (size / 1024) + " KB";
        }

        // Splits size into whole megabytes and leftover bytes; the leftover is below 1048576, so
        // 1000 times it still fits in an int.
        int wholeMB = (int) (size / (1024L*1024));
        int fractionalPartInBytes = (int)(size - (1024 * 1024 * wholeMB));

        // scaled so that the three least significant digits are the fraction
        int fractionalPartScaled = (1000 * fractionalPartInBytes) / (1024 * 1024);

        // Pads the thousandths to three digits. 1572864 bytes leaves 524288, scaled to 500, giving
        // 1.500 MB. 1053576 bytes leaves 5000, scaled to 4, giving 1.004 MB. The forced format on
        // 2048 bytes gives 0.001 MB.
        String fractional = ".";
        if (fractionalPartScaled < 10)
            fractional += "00";
        else if (fractionalPartScaled < 100)
            fractional += "0";
        fractional += fractionalPartScaled;

        return wholeMB + fractional + " MB";
    }

    /**
     * Retrieve the size of this content in bytes.
     */
    public long getSize()
    {
        return size;
    }

    /**
     * Sets the size, in bytes of this content.
     */
    public void setSize(long size)
    {
        this.size = size;
    }
    
    /**
     * Retrieve the URL used to purchase this item.
     */
    public String getPurchaseURL()
    {
        return purchaseURL;
    }
    
    /**
     * Sets the URL used to purchase this item.
     */
    public void setPurchaseURL(String purchaseURL)
    {
        this.purchaseURL = purchaseURL;
    }

    /**
     * Retrieve the rating for this application.
     */
    public int getRating()
    {
        return rating;
    }

    /**
     * Set the rating for this application.
     */
    public void setRating(int rating) 
    {
        this.rating = rating;
    }
    
    /**
     * Retrieve the URL to this item's thumbnail.
     */    
    public String getThumbnailURL()
    {
        return thumbnailURL;
    }
    
    /**
     * Set the URL to this item's thumbnail.
     */    
    public void setThumbnailURL(String thumbnailURL)
    {
        this.thumbnailURL = thumbnailURL;
    }

    /**
     * The number of ratings for this content.
     *
     * @return Number of ratings.
     */
    public int getRatingCount()
    {
        return ratingCount;
    }
    
    /**
     * Sets the number of ratings for this content.
     */
    public void setRatingCount(int ratingCount)
    {
        this.ratingCount = ratingCount;
    }
    
    /**
     * Retrieve the user's rating of this content.
     */
    public int getUserRating()
    {
        return userRating;
    }

    /**
     * Sets the user's rating for this content item.
     */
    public void setUserRating(int userRating)
    {
        this.userRating = userRating;
    }

    public String getLocator()
    {
        return locator;
    }
    
    public void setLocator(String locator)
    {
        if (locator != null)
            this.locator = locator;
    }
    
    public boolean purchased()
    {
        return false;
    }

    /**
     * Starts with Utils.writeVersion and then the parent's fields, followed by this class's fields
     * in a fixed order that decode reads back exactly. Any field added here must be added at the
     * same spot in decode.
     */
    @Override
    public void encode(DataOutputStream dos) throws IOException
    {
        Utils.writeVersion(this, dos); 

        super.encode(dos);

        dos.writeUTF(publisher);
        dos.writeUTF(transactionId);

        // Encode PurchaseOption array
        int count = prices.size();
        // Each list is written as an int count followed by that many elements, each of which
        // encodes itself.
        dos.writeInt(count);
        for (int ii = 0; ii < count; ii++)
        {
            PurchaseOption price = (PurchaseOption) prices.elementAt(ii);
            price.encode(dos);
        }

        dos.writeUTF(description);

        // Encode Preview array
        count = previews.size();
        dos.writeInt(count);
        for (int ii = 0; ii < count; ii++)
            ((Preview) previews.elementAt(ii)).encode(dos);

        dos.writeLong(size);
        dos.writeUTF(purchaseURL);
        dos.writeInt(rating);
        dos.writeInt(ratingCount);
        dos.writeInt(userRating);
        dos.writeUTF(thumbnailURL);
        dos.writeUTF(locator);
        // Age rating and keyword go through their getters so that a null field is written as an
        // empty string, since writeUTF throws on null.
        dos.writeUTF(getAgeRating());
        dos.writeUTF(getKeyword());
        dos.writeBoolean(unsubscribeAvailable);
        dos.writeBoolean(isPurchaseRequired);

        // Download state is written from this object's own flags, not from historyData.
        dos.writeBoolean(this.isOnDevice);    
        dos.writeBoolean(this.isDownloaded);
        // A boolean flag comes before the optional price line so that decode knows whether a
        // string follows.
        dos.writeBoolean(priceLine != null);
        if (priceLine != null)
        {
            dos.writeUTF(priceLine);
        }    

        dos.writeBoolean(this.cloud);

        dos.writeUTF(publisherEmail);
    }  
        
    /**
     * Mirrors encode step for step. contentType, contentNetworkUsage, downloadUrl, priceId,
     * historyData and lbsMessage are not in the stream and keep whatever value the object already
     * had.
     */
    @Override
    public void decode(DataInputStream dis) throws IOException
    {
        Utils.verifyVersion(this, dis);

        super.decode(dis);

        publisher = dis.readUTF();
        transactionId = dis.readUTF();

        // Decode PurchaseOption array
        int count = dis.readInt();
        // setSize resizes the vector to the stored count, dropping any old extra entries, and each
        // slot is then replaced by a freshly decoded option.
        prices.setSize(count);
        for (int ii = 0; ii < count; ii++)
        {
            PurchaseOption price = new PurchaseOption();
            price.decode(dis);
            prices.setElementAt(price, ii);
        }

        description = dis.readUTF();

        // Decode Preview array
        count = dis.readInt();
        // The same resize-then-fill pattern is used for previews, so decode replaces existing
        // previews rather than appending to them.
        previews.setSize(count);
        for (int ii = 0; ii < count; ii++)
        {
            Preview p = new Preview();
            p.decode(dis);
            previews.setElementAt(p, ii);
        }

        size = dis.readLong();
        purchaseURL = dis.readUTF();
        rating = dis.readInt();
        ratingCount = dis.readInt();
        userRating = dis.readInt();
        thumbnailURL = dis.readUTF();
        locator = dis.readUTF();
        
        ageRating = dis.readUTF();
        keyword = dis.readUTF();
        unsubscribeAvailable = dis.readBoolean();
        isPurchaseRequired = dis.readBoolean();

        isOnDevice = dis.readBoolean();       
        isDownloaded = dis.readBoolean();
        HLogger.info("Reading isPurchaseRequired = " + isPurchaseRequired + " from cache for " + this);
        HLogger.info("Reading isOnDevice = " + isOnDevice + " from cache for " + this);
        HLogger.info("Reading isDownloaded = " + isDownloaded + " from cache for " + this);
        // Reads the presence flag written by encode; when it is false, priceLine is reset to null
        // rather than left at its old value.
        if (dis.readBoolean())
        {
            this.priceLine = dis.readUTF();
        }
        else
        {
            this.priceLine = null;
        }

        this.cloud = dis.readBoolean();

        this.publisherEmail = dis.readUTF();
    }

    public String getContentType()
    {
        return contentType;
    }

    public void setContentType(String t)
    {
        this.contentType = t;
    }

    @Override
    public int getDataVersion()
    {
        return VERSION;        
    }
    
    /**
     * True only when the content type equals application/widget exactly, including case; every
     * call logs the id, name and type.
     */
    public boolean isWidget()
    {

        HLogger.info("Content " + getId() + " " + getName() + " has mimeType " + contentType);

        return contentType.equals("application/widget");
    }
    
    public String getKeyword()
    {
        if (keyword == null)
            return "";
        
        return keyword;
    }
    
    public void setKeyword(String keyword)
    {
        this.keyword = keyword;
    }

    public void setUnsubscribeAvailable(boolean unsubscribeAvailable)
    {
        this.unsubscribeAvailable = unsubscribeAvailable;
    }

    public boolean isUnsubscribeAvailable()
    {
        return this.unsubscribeAvailable;
    }

    /**
     * The log line shows the value held before the assignment.
     */
    public void setIsPurchaseRequired(boolean isPurchaseRequired)
    {
        HLogger.info("Setting isPurchaseRequired = " + this.isPurchaseRequired + " for " + this);        
        this.isPurchaseRequired = isPurchaseRequired;
    }

    /**
     * Returns an effective value. A price line equal to Trial Period, ignoring case, forces false
     * whatever the stored flag says; a null price line falls through to the stored flag. encode
     * writes the stored flag, not this result.
     */
    public boolean isPurchaseRequired()
    {
        boolean isActuallyPurchaseRequired;
        if ("Trial Period".equalsIgnoreCase(this.priceLine)) 
        {
            isActuallyPurchaseRequired = false;
            HLogger.warn("Purchase never required for Trial Period.");
        }
        else 
        {
            isActuallyPurchaseRequired = this.isPurchaseRequired;
        }
        return isActuallyPurchaseRequired;
    }

    /**
     * Builds a new vector holding every option in the same order, logging each pricing id, and
     * warns when there are none. Callers enumerate the copy, so later changes to prices do not
     * affect an enumeration already handed out.
     */
    public Enumeration getCleanPricingOptions()
    {
        Vector tempPrices = new Vector();
        for(int ii = 0; ii < prices.size(); ii++)
        {
            PurchaseOption price = (PurchaseOption) prices.elementAt(ii);
            HLogger.info("Examining price option " + price.getPricingID() + " on " + this.name);
            tempPrices.addElement(price);
        }

        if (tempPrices.size() == 0)
        {
            HLogger.warn("No clean pricing options in Content.getCleanPricingOptions!");
        }
        return tempPrices.elements();
    }

    public String getPriceLine()
     {
         return priceLine;
     }
     
     public void setPriceLine(String priceLine)
     {
         this.priceLine = priceLine;
     }
     
     public HistoryData getHistoryData()
     {
         return historyData;
     }

     /**
      * Keeps a reference to the history record. When the record is not null, its price line,
      * pricing id and download and on-device flags are pulled into this object. A null record only
      * clears the reference and leaves those values as they were, and a record without a pricing
      * response leaves priceLine and priceId unchanged.
      */
     public void setHistoryData(HistoryData hd)
     {
         historyData = hd;
         if (hd != null)
         {
             PricingResponse pr = hd.getPricing();
             if (pr != null)
             {
                 setPriceLine(pr.getPriceLine());   
                 setPriceId(pr.getPricingId());
             }
             this.isDownloaded = hd.isDownloaded();
             HLogger.info("Setting isDownloaded = " + 
                          this.isDownloaded + " for " + this);            
             this.isOnDevice = hd.isOnDevice();
             HLogger.info("Setting isOnDevice = " + 
                          this.isOnDevice + " for " + this);
         }
         
     }
     
    @Override
    public boolean isLoaded()
    {
        return false;
    }

    public String getPricingId()
    {
        return priceId;
    }

    public void setPriceId(String id)
    {
        priceId = id;
    }   

    /**
     * Updates both the local flag and the attached history record, so isDownloaded agrees
     * whichever source it reads; the log shows the old value.
     */
    public void setDownloaded(boolean isDownloaded)
    {
        HLogger.info("Setting isDownloaded = " + this.isDownloaded + " for " + this);        
        this.isDownloaded = isDownloaded;
        if (historyData != null)
        {
            historyData.setDownloaded(isDownloaded);
        }
    }

    /**
     * On the ALU_ODP server type the local flag is reported. On any other type the attached
     * history record is reported, with false when there is none.
     */
    public boolean isDownloaded()
    {
        //sometimes get download info from records, sometimes from historydata
        if(HornbillApplication.getServerType() == HornbillApplication.ALU_ODP)
        {            
            return this.isDownloaded;
        }
        else
        {
            return this.historyData == null ? false : this.historyData.isDownloaded();
        }
    }

    /**
     * Keeps the local flag and the history record in step, as setDownloaded does.
     */
    public void setIsOnDevice(boolean isOnDevice)
    {
        HLogger.info("Setting isOnDevice = " + isOnDevice + " for " + this);        
        this.isOnDevice = isOnDevice;
        if (historyData != null)
        {
            historyData.setOnDevice(isOnDevice);
        }
    }
    
    /**
     * True only when a history record exists, it is neither downloaded nor on the device, and
     * isPurchaseRequired is false. For example, a record with both flags false on content whose
     * price line is Trial Period counts as canceled. The log lines only explain the result.
     */
    public boolean isDownloadCanceled()
    {
        if (historyData == null)
        {
            HLogger.info("History data is null on " + this.name + " so no canceled download.");            
        }
        else
        {
            if (historyData.isDownloaded())
            {
                HLogger.info(this.name + " not canceled because isDownloaded.");
            }
            if (historyData.isOnDevice())
            {
                HLogger.info(this.name + " not canceled because isOnDevice.");
            }
        }
        if (isPurchaseRequired())
        {
            HLogger.info(this.name + " not canceled because isPurchaseRequired.");
        }
        return (historyData != null
                && !historyData.isDownloaded() 
                && !historyData.isOnDevice()
                && !isPurchaseRequired());
    }

    /**
     * Appends the name after the parent's string when a name is set; the log lines in this class
     * use this form.
     */
    @Override
    public String toString()
    {
        if (getName() == null)
        {
            return super.toString();
        }
        else
        {
            return super.toString() + ": " + getName();
        }
    }
    
    /**
     * Empties the option list; History.setContentOnHistory calls this before re-adding options.
     */
    public void clearPriceOptions()
    {
        prices.removeAllElements();
    }
    
    public void setCloud(boolean b)
    {
        cloud = b;
    }

    public boolean isCloud()
    {
        return cloud;
    }

}
