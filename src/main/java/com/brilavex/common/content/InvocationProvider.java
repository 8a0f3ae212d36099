/*
 * Platform hook that builds Invocation objects and supplies the success and cancellation status
 * codes.
 */
package com.brilavex.common.content;

public interface InvocationProvider
{
    Invocation create(String url);
    int getOK();
    int getCancelled();
}
