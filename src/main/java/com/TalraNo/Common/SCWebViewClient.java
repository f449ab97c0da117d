/*
 * WebViewClient that catches two fixed links. The close link finishes the host activity. The help
 * link starts the activity class given to the constructor and, if withFinish is set, also finishes
 * the host. Any other URL is handled by the default WebViewClient behaviour.
 */
package com.TalraNo.Common;

import android.app.Activity;
import android.content.Intent;
import android.webkit.WebView;
import android.webkit.WebViewClient;

/**
 *  Обработчик WevView.
 *
 */
public class SCWebViewClient extends WebViewClient
{
	private Class<? extends Activity> cls; 
	private String url;
	private Activity context;
	
	/**
	 * Stays false with the three-argument constructor, so the host activity remains open after
	 * help is opened.
	 */
	private boolean withFinish = false;
	
	private static final String LINK_CLOSE = "http://host.example/close.html";
	private static final String LINK_HELP = "http://host.example/help.html";
	
	public SCWebViewClient(Activity context, String url, Class<? extends Activity> cls)
	{
		this.cls = cls;
		this.url = url;
		this.context = context; 
	}
	
	public SCWebViewClient(Activity context, String url, Class<? extends Activity> cls, boolean withFinish)
	{
		this.cls = cls;
		this.url = url;
		this.context = context; 
		this.withFinish = withFinish;
	}
	
    @Override
    public boolean shouldOverrideUrlLoading(WebView view, String url)
    {
    	// The string switch matches only the exact text, so a link with a query or a trailing
    	// slash falls to default.
    	switch (url)
    	{
    		case LINK_CLOSE:
    			context.finish();
    			// The super result is returned, so the WebView handles the link as usual while the
    			// activity finishes.
    			return super.shouldOverrideUrlLoading(view, url);
    		case LINK_HELP:
    			Intent help = new Intent(context, cls);
    			context.startActivity(help);
    			if (withFinish)
    			{
    				context.finish();
    			}
    			// Returning true stops the WebView from loading the help page itself.
    			return true;
    		default:
    			return super.shouldOverrideUrlLoading(view, url);
    	}
    }
}
