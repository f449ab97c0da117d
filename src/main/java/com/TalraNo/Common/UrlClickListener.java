/*
 * Gives AbsUrlClickListener a target URL that is fixed once, when the listener is constructed.
 */
package com.TalraNo.Common;

import android.content.Context;

public class UrlClickListener extends AbsUrlClickListener
{
	private String targetUrl;
	
	public UrlClickListener(Context context, String url)
	{
		super(context);
		
		targetUrl = url;
	}

	@Override
	public String getTargetUrl()
	{
		return targetUrl;
	}
}
