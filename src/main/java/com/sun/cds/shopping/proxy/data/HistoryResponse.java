/*
 * Holds one page of purchase history: start is where the page begins within total, and historyData
 * holds the page's entries, stored and returned as the same array.
 */
package com.sun.cds.shopping.proxy.data;

/**
 * A page of the purchase history.
 */
public class HistoryResponse {
	private int start;
	private int total;
	private HistoryData[] historyData;

	public int getStart() {
		return start;
	}

	public void setStart(int start) {
		this.start = start;
	}

	public int getTotal() {
		return total;
	}

	public void setTotal(int total) {
		this.total = total;
	}

	public HistoryData[] getHistoryData() {
		return historyData;
	}

	public void setHistoryData(HistoryData[] historyData) {
		this.historyData = historyData;
	}
}
