/*
 * Holds one purchase-history entry as plain fields. Each boolean and int field has two setters:
 * one takes the typed value and the other parses a string. Data that arrives as text can therefore
 * be stored without the caller converting it.
 */
package com.sun.cds.shopping.proxy.data;

public class HistoryData {
	
	/**
	 * The string setters compare against this ignoring case, so "TRUE" and "True" give true, and
	 * any other text, such as "yes" or "1", gives false.
	 */
	private final static String TRUE = "true";
	
	/**
	 * The ids read 0 until set, so an unset id cannot be told apart from a real 0.
	 */
	private int id;
	private String name;
	private int classId;
	/**
	 * The purchase date stays a string; no date parsing happens here.
	 */
	private String purchaseDate;

    private boolean bundle;
    private boolean downloaded;
    private boolean onDevice;
    private boolean updateAvailable;
    /**
     * Each flag reads false until one of its setters runs.
     */
    private boolean subscriptionExpired;
	private boolean usageConsumed;
	private boolean limitedTimeExpired;
	
	private String RIMCODModuleName;
	private String devName;
	private boolean validOnDevice;
	private String ticket;
	/**
	 * Held by reference; HistoryData neither copies nor inspects the PricingResponse.
	 */
	private PricingResponse pricing;
    
    private String keyword;
	
	public String getRIMCODModuleName() {
		return RIMCODModuleName;
	}
	public void setRIMCODModuleName(String RIMCODModuleName) {
		this.RIMCODModuleName = RIMCODModuleName;
	}
	public String getDevName() {
		return devName;
	}
	public void setDevName(String devName) {
		this.devName = devName;
	}
	public int getId() {
		return id;
	}
	/**
	 * Integer.parseInt accepts only a decimal int: "42" stores 42, while "42a" or null throw
	 * NumberFormatException and leave the old id in place.
	 */
	public void setId(String id) {
		this.id = Integer.parseInt(id);
	}
	public void setId(int id) {
		this.id = id;
	}
	public String getPurchaseDate() {
		return purchaseDate;
	}
	public void setPurchaseDate(String purchaseDate) {
		this.purchaseDate = purchaseDate;
	}
	public boolean isUpdateAvailable() {
		return updateAvailable;
	}
	/**
	 * A null argument throws NullPointerException because equalsIgnoreCase is called on it; the
	 * same holds for each string-taking boolean setter here.
	 */
	public void setUpdateAvailable(String updateAvailable) {
		this.updateAvailable = 
			updateAvailable.equalsIgnoreCase(TRUE) ? true : false;
	}
	/**
	 * The boolean overloads assign directly, so they never throw.
	 */
	public void setUpdateAvailable(boolean updateAvailable) {
		this.updateAvailable = updateAvailable;
	}	
	public boolean isSubscriptionExpired() {
		return subscriptionExpired;
	}
	public void setSubscriptionExpired(String subscriptionExpired) {
		this.subscriptionExpired = 
			subscriptionExpired.equalsIgnoreCase(TRUE) ? true : false;
	}
	public void setSubscriptionExpired(boolean subscriptionExpired) {
		this.subscriptionExpired = subscriptionExpired;
	}	
	public String getName() {
		return name;
	}
	public void setName(String name) {
		this.name = name;
	}
	public int getClassId() {
		return classId;
	}
	/**
	 * Parsed the same way as setId: "7" stores 7, and text that is not a decimal int throws
	 * NumberFormatException.
	 */
	public void setClassId(String classId) {
		this.classId = Integer.parseInt(classId);
	}
	public void setClassId(int classId) {
		this.classId = classId;
	}
	public boolean isBundle() {
		return bundle;
	}
	public void setBundle(String bundle) {
		this.bundle = bundle.equalsIgnoreCase(TRUE) ? true : false;
	}
	public void setBundle(boolean bundle) {
		this.bundle = bundle;
	}
	public boolean isDownloaded() {
		return downloaded;
	}
	public void setDownloaded(String downloaded) {
		this.downloaded = downloaded.equalsIgnoreCase(TRUE) ? true : false;
	}
	public void setDownloaded(boolean downloaded) {
		this.downloaded = downloaded;
	}
	public boolean isOnDevice() {
		return onDevice;
	}
	public void setOnDevice(String onDevice) {
		this.onDevice = onDevice.equalsIgnoreCase(TRUE) ? true : false;
	}
	public void setOnDevice(boolean onDevice) {
		this.onDevice = onDevice;
	}	
	public boolean isUsageConsumed() {
		return usageConsumed;
	}
	public void setUsageConsumed(String usageConsumed) {
		this.usageConsumed = 
			usageConsumed.equalsIgnoreCase(TRUE) ? true : false;
	}
	public void setUsageConsumed(boolean usageConsumed) {
		this.usageConsumed = usageConsumed;
	}	
	public boolean isLimitedTimeExpired() {
		return limitedTimeExpired;
	}
	public void setLimitedTimeExpired(String limitedTimeExpired) {
		this.limitedTimeExpired = 
			limitedTimeExpired.equalsIgnoreCase(TRUE) ? true : false;
	}
	public void setLimitedTimeExpired(boolean limitedTimeExpired) {
		this.limitedTimeExpired = limitedTimeExpired;
	}
	public boolean isValidOnDevice() {
		return validOnDevice;
	}
	public void setValidOnDevice(String validOnDevice) {
		this.validOnDevice = 
			validOnDevice.equalsIgnoreCase(TRUE) ? true : false;
	}
	public void setValidOnDevice(boolean validOnDevice) {
		this.validOnDevice = validOnDevice;
	}	
	public String getTicket() {
		return ticket;
	}
	/**
	 * Stored and returned unchanged; like keyword, nothing here validates it.
	 */
	public void setTicket(String ticket) {
		this.ticket = ticket;
	}	
	public PricingResponse getPricing() {
		return pricing;
	}
	public void setPricing(PricingResponse pricing) {
		this.pricing = pricing;
	}

    public void setKeyword(String keyword){
        this.keyword = keyword;
    }
    public String getKeyword(){
        return keyword;
    }

}
