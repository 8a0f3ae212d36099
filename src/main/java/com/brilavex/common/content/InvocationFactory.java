/*
 * Static entry point for content invocations. The class initializer fetches the provider from the
 * platform adapter once, and create, getOK and getCancelled delegate to it.
 */
package com.brilavex.common.content;

import com.brilavex.common.app.ClockworkApplication;

public class InvocationFactory
{
    /**
     * Set when the class is first loaded, so the platform adapter must already be available by
     * then.
     */
    private static InvocationProvider provider;
    
    static
    {
        provider = ClockworkApplication.getPlatformAdapter()
                                       .getInvocationProvider();
    }
    
    public static Invocation create(String url)
    {
        return provider.create(url);
    }
    
    public static int getOK()
    {
        return provider.getOK();
    }
    
    public static int getCancelled()
    {
        return provider.getCancelled();
    }
}
