/*
 * Holds the summary fields of a content item as protected fields with getters and setters;
 * ContentResponse extends it with descriptions and preview details. Because the fields are
 * protected, subclasses can read and write them directly without the setters. Nothing here
 * validates or converts a value.
 */
package com.sun.cds.shopping.proxy.data;

public class PartialContentResponse {
        
	/**
	 * Numeric fields read 0 and boolean fields read false until set, so an unset value looks the
	 * same as a real 0 or false.
	 */
	protected int id;
	protected String name;
        /**
         * The Spanish counterpart of name; the two are set separately, and neither falls back to
         * the other.
         */
        protected String name_es;
	protected int classId;
	protected String rimCodModuleName;
	protected String devName;
	protected String type;
	protected String version;
	protected int downloads;
	protected String mimeType;
	/**
	 * A long, not a formatted string; its unit and epoch are whatever the setter's caller
	 * supplies.
	 */
	protected long date;
	protected boolean isUnsubscribeAvailable;
    protected boolean isPurchaseRequired;
    protected boolean isActive;
	protected boolean isValidOnDevice;
    protected boolean isBundle;
	protected int numberOfPreviews;
	/**
	 * Stored by reference: the array passed to setPricings is the one getPricings returns, so
	 * changes to it show through both.
	 */
	protected PricingResponse[] pricings;
    /**
     * Kept as a string rather than a number, so no size arithmetic or parsing happens here.
     */
    protected String size;
	
	/**
	 * The Item-prefixed string fields hold the text as given; none is parsed into a number or
	 * version here.
	 */
	protected String ItemAgeRating;
	protected String ItemMinimumVersion;
	protected String ItemAOCText;
	protected String ItemRing;
	/**
	 * The Item user-rating count and total form one pair, and ratingCount and ratingSum form
	 * another; each has its own setters, and setting one pair does not change the other.
	 */
	protected int ItemUserRatingCount;
	protected long ItemUserRatingTotal;
    protected long ratingCount;
    protected long ratingSum;
    
    protected String keyword;

    public long getRatingCount() {
        return ratingCount;
    }
    public void setRatingCount(long ratingCount) {
        this.ratingCount = ratingCount;
    }
    
    public long getRatingSum() {
        return ratingSum;
    }
    public void setRatingSum(long ratingSum) {
        this.ratingSum = ratingSum;
    }
    
    public String getItemAOCText() {
        return ItemAOCText;
    }
    public void setItemAOCText(String ItemAOCText) {
        this.ItemAOCText = ItemAOCText;
    }
    public String getItemAgeRating() {
        return ItemAgeRating;
    }
    public void setItemAgeRating(String ItemAgeRating) {
        this.ItemAgeRating = ItemAgeRating;
    }
    public String getItemMinimumVersion() {
        return ItemMinimumVersion;
    }
    public void setItemMinimumVersion(String ItemMinimumVersion) {
        this.ItemMinimumVersion = ItemMinimumVersion;
    }
    public String getItemRing() {
        return ItemRing;
    }
    /**
     * The parameter is itemRing with a lower-case i, but it is assigned to the ItemRing field.
     */
    public void setItemRing(String itemRing) {
        this.ItemRing = itemRing;
    }
    public int getItemUserRatingCount() {
        return ItemUserRatingCount;
    }
    public void setItemUserRatingCount(int ItemUserRatingCount) {
        this.ItemUserRatingCount = ItemUserRatingCount;
    }
    public long getItemUserRatingTotal() {
        return ItemUserRatingTotal;
    }
    public void setItemUserRatingTotal(long ItemUserRatingTotal) {
        this.ItemUserRatingTotal = ItemUserRatingTotal;
    }
    
    public String getName_es(){
        return name_es;
    }
    public void setName_es(String name_es){
        this.name_es = name_es;
    }
 
	public void setClassId(int classId) {
		this.classId = classId;
	}	
	public int getClassId() {
		return classId;
	}
	public void setDate(long date) {
		this.date = date;
	}
	public long getDate() {
		return date;
	}
	public void setDownloads(int downloads) {
		this.downloads = downloads;
	}
	public int getDownloads() {
		return downloads;
	}
	public void setId(int id) {
		this.id = id;
	}
	public int getId() {
		return id;
	}
	public void setIsActive(boolean isActive) {
		this.isActive = isActive;
	}
	/**
	 * Boolean getters are named "is" plus the field name, which gives isIsActive for isActive.
	 */
	public boolean isIsActive() {
		return isActive;
	}
	public void setIsBundle(boolean isBundle) {
		this.isBundle = isBundle;
	}
	public boolean isIsBundle() {
		return isBundle;
	}
	public void setIsPurchaseRequired(boolean isPurchaseRequired) {
		this.isPurchaseRequired = isPurchaseRequired;
	}
	public boolean isIsPurchaseRequired() {
		return isPurchaseRequired;
	}
	public void setIsUnsubscribeAvailable(boolean isUnsubscribeAvailable) {
		this.isUnsubscribeAvailable = isUnsubscribeAvailable;
	}
	public boolean isIsUnsubscribeAvailable() {
		return isUnsubscribeAvailable;
	}
	public void setIsValidOnDevice(boolean isValidOnDevice) {
		this.isValidOnDevice = isValidOnDevice;
	}
	public boolean isIsValidOnDevice() {
		return isValidOnDevice;
	}
	public void setMimeType(String mimeType) {
		this.mimeType = mimeType;
	}
	public String getMimeType() {
		return mimeType;
	}
	public void setName(String name) {
		this.name = name;
	}
	public String getName() {
		return name;
	}
    public void setSize(String size) {
		this.size = size;
	}
	public String getSize() {
		return size;
	}
	public void setType(String type) {
		this.type = type;
	}
	public String getType() {
		return type;
	}
	public void setVersion(String version) {
		this.version = version;
	}
	public String getVersion() {
		return version;
	}
	public void setPricings(PricingResponse[] pricings) {
		this.pricings = pricings;
	}
	public PricingResponse[] getPricings() {
		return pricings;
	}
	public int getNumberOfPreviews() {
		return numberOfPreviews;
	}
	/**
	 * Stored as given; this count is not checked against any preview data.
	 */
	public void setNumberOfPreviews(int i) {
		numberOfPreviews = i;
	}
	public String getDevName() {
		return devName;
	}
	public void setDevName(String string) {
		devName = string;
	}	
	public String getRimCodModuleName() {
		return rimCodModuleName;
	}
	public void setRimCodModuleName(String string) {
		rimCodModuleName = string;
	}
        /**
         * The same kind of free-text keyword field that HistoryData carries, stored unchanged.
         */
        public void setKeyword(String keyword){
            this.keyword = keyword;
        }

        public String getKeyword(){
            return keyword;
        }
        
        
}
