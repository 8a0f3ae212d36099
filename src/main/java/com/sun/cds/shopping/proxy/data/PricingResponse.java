/*
 * Holds pricing details as six independent properties with no validation, so each getter returns
 * exactly what its setter last stored.
 */
package com.sun.cds.shopping.proxy.data;

/**
 * A class holding pricing info.
 * Used in various CDS transactions.
 */
public class PricingResponse
{
	/**
	 * Starts false until setIsFree runs, and nothing links it to isTrial, so both flags can be
	 * true at once.
	 */
	private boolean isFree;
	private boolean isTrial;
	/**
	 * The four string fields stay null until set.
	 */
	private String labelLine;
	private String priceLine;
	private String termsLine;
	private String pricingId;

	public void setIsFree(boolean state)
	{
		isFree = state;
	}

	public boolean isIsFree()
	{
		return isFree;
	}

	public void setIsTrial(boolean state)
	{
		isTrial = state;
	}

	public boolean isIsTrial()
	{
		return isTrial;
	}

	public void setLabelLine(String state)
	{
		labelLine = state;
	}

	public String getLabelLine()
	{
		return labelLine;
	}

	public void setPriceLine(String state)
	{
		priceLine = state;
	}

	public String getPriceLine()
	{
		return priceLine;
	}

	public void setTermsLine(String state)
	{
		termsLine = state;
	}

	public String getTermsLine()
	{
		return termsLine;
	}

	public void setPricingId(String state)
	{
		pricingId = state;
	}

	public String getPricingId()
	{
		return pricingId;
	}
}
