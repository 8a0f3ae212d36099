/*
 * Provider for the content handler API: creates WTKInvocation wrappers and returns the API's OK
 * and CANCELLED constants, so callers compare statuses without depending on that API.
 */
package com.brilavex.common.content;

public class WTKInvocationProvider implements InvocationProvider
{
    public Invocation create(String url)
    {
        return new WTKInvocation(url);
    }

    public int getOK()
    {
        return javax.microedition.content.Invocation.OK;
    }

    public int getCancelled()
    {
        return javax.microedition.content.Invocation.CANCELLED;
    }
}
