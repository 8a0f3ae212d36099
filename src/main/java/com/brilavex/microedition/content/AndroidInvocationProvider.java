/*
 * Builds this package's Invocation for a URL and reports Android Activity result codes as the OK
 * and cancelled values.
 */
package com.brilavex.microedition.content;

import android.app.Activity;

import com.brilavex.common.content.InvocationProvider;

public class AndroidInvocationProvider implements InvocationProvider
{


	@Override
	public com.brilavex.common.content.Invocation create(String url)
	{
		return new Invocation(url);
	}

	@Override
	public int getOK()
	{
		return Activity.RESULT_OK;
	}

	@Override
	public int getCancelled()
	{
		return Activity.RESULT_CANCELED;
	}
}
