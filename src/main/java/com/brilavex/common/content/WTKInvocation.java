/*
 * Wraps a javax.microedition.content.Invocation built from the given URL and passes URL and data
 * calls straight through to it.
 */
package com.brilavex.common.content;

public class WTKInvocation implements Invocation
{
    /**
     * The platform object behind this wrapper; it is created once in the constructor.
     */
    private javax.microedition.content.Invocation invocation;
    
    public WTKInvocation(String url)
    {
        invocation = new javax.microedition.content.Invocation(url);
    }
    
    public String getURL()
    {
        return invocation.getURL();
    }

    public void setData(byte[] data)
    {
        invocation.setData(data);
    }
    
    public byte[] getData()
    {
        return invocation.getData();
    }
}
