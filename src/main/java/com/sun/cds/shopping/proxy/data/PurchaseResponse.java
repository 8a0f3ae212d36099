package com.sun.cds.shopping.proxy.data;

/**
 * A class used to return the result of a purchase.
 * Holds the rights object, the descriptor file and the content binary.
 *
 * Used in various CDS transactions.
 */
public class PurchaseResponse
{
	private byte[] rightsObject;
	private byte[] descriptorFile;
	/**
	 * Typed as Object, so readers must cast to whatever type the producer stored.
	 */
	private Object binary;

	public PurchaseResponse() {}

	/**
	 * Leaves rightsObject null; it has to be set separately with setRightsObject.
	 */
	public PurchaseResponse(byte[] dcf, Object binaries)
	{
		descriptorFile = dcf;
		binary = binaries;
	}

	public byte[] getDescriptorFile()
	{
		return descriptorFile;
	}

	public void setDescriptorFile(byte[] descriptorFile)
	{
		this.descriptorFile = descriptorFile;
	}

	public Object getBinary()
	{
		return binary;
	}

	public void setBinary(Object binaries)
	{
		binary = binaries;
	}

	public byte[] getRightsObject()
	{
		return rightsObject;
	}

	public void setRightsObject(byte[] rightsObject)
	{
		this.rightsObject = rightsObject;
	}
}
