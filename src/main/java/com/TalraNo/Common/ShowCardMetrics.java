/*
 * Sizes a card picture framed by a 1106x732 shadow image so that it fits an available area. The
 * card keeps an 86:54 ratio and sits inside shadow borders of 48, 46, 50 and 48 pixels.
 * getContainerSize picks a fit by orientation and caches it, and getImageSize and getImageMargins
 * are derived from that cached size, so a new instance is needed for a new area.
 */
package com.TalraNo.Common;

import android.graphics.Point;

public class ShowCardMetrics
{
	public static final int SHADOW_WIDTH = 1106;
	public static final int SHADOW_HEIGHT = 732;
	
	public static final int LEFT_SHADOW_SIZE = 48;
	public static final int RIGHT_SHADOW_SIZE = 46;
	public static final int TOP_SHADOW_SIZE = 50;
	public static final int BOTTOM_SHADOW_SIZE = 48; // не 49?
	
	private static final double CARD_RATIO = (double)86 / 54;
	/**
	 * Inner card area of the shadow image: width 1106-48-46 = 1012 and height 732-50-48 = 634;
	 * each border is scaled as a fraction of these.
	 */
	private static final double LEFT_SHADOW_RATIO = (double)LEFT_SHADOW_SIZE / (SHADOW_WIDTH - LEFT_SHADOW_SIZE - RIGHT_SHADOW_SIZE);
	private static final double RIGHT_SHADOW_RATIO = (double)RIGHT_SHADOW_SIZE / (SHADOW_WIDTH - LEFT_SHADOW_SIZE - RIGHT_SHADOW_SIZE);
	private static final double TOP_SHADOW_RATIO = (double)TOP_SHADOW_SIZE / (SHADOW_HEIGHT - TOP_SHADOW_SIZE - BOTTOM_SHADOW_SIZE);
	private static final double BOTTOM_SHADOW_RATIO = (double)BOTTOM_SHADOW_SIZE / (SHADOW_HEIGHT - TOP_SHADOW_SIZE - BOTTOM_SHADOW_SIZE);
	private static final double HORIZONTAL_CARD_TO_SHADOW_RATIO = (double)(SHADOW_WIDTH - LEFT_SHADOW_SIZE - RIGHT_SHADOW_SIZE) / SHADOW_WIDTH;
	private static final double VERTICAL_CARD_TO_SHADOW_RATIO = (double)(SHADOW_HEIGHT - TOP_SHADOW_SIZE - BOTTOM_SHADOW_SIZE) / SHADOW_HEIGHT;
	
	private int availableWidth;
	private int availableHeight;

	private boolean portrait;
	
	private Point containerSize;
	private Point imageSize;
	
	public ShowCardMetrics(int width, int height)
	{
		this(width, height, true);
	}
	
	public ShowCardMetrics(int width, int height, boolean portrait)
	{
		availableWidth = width;
		availableHeight = height;
		this.portrait = portrait;
	}
	
    public Point getContainerSize()
    {
    	if (containerSize != null)
    	{
    		return containerSize;    		
    	}
    	
    	containerSize = portrait ? getPortraitSize() : getLandscapeSize();
    	// A fit by height that turns out too wide falls back to fitting by width, and the reverse
    	// in landscape; the fallback is not checked again.
    	if (portrait && containerSize.x > availableWidth)
    	{
    		containerSize = getLandscapeSize();    		
    	}
    	else if (!portrait && containerSize.y > availableHeight)
    	{
    		containerSize = getPortraitSize();
    	}
    	
    	return containerSize;
    }
	
	public Point getImageSize()
	{
		if (imageSize != null)
		{
			return imageSize;
		}
		
		Point size = getContainerSize();
		// Removes the shadow borders; for example a 1106x732 container gives a 1012x634 card.
		imageSize = new Point((int)Math.round(HORIZONTAL_CARD_TO_SHADOW_RATIO * size.x), (int)Math.round(VERTICAL_CARD_TO_SHADOW_RATIO * size.y));
		return imageSize;
	}
	
	public Point getImageMargins()
	{
		Point size = getImageSize();
		
		// The margins are fractions of the card size, not the container; a 1012-wide card gives a
		// left margin of 48/1012*1012 = 48.
		return new Point((int)Math.round(LEFT_SHADOW_RATIO * size.x), (int)Math.round(TOP_SHADOW_RATIO * size.y));
	}
	
    private Point getPortraitSize()
	{
		return new Point(calculateWidth(), availableHeight);
	}
	
	private Point getLandscapeSize()
	{
    	return new Point(availableWidth, calculateHeight());
	}
	
	private int calculateWidth()
	{
		// Card height = availableHeight*634/732, card width = that height*86/54, then the shadow
		// is added back with *1106/1012; for availableHeight 732: 634, then 1009.7, then 1103.5,
		// rounded to 1103.
		return (int)Math.round(CARD_RATIO * SHADOW_WIDTH / (SHADOW_WIDTH - LEFT_SHADOW_SIZE - RIGHT_SHADOW_SIZE) * availableHeight / ((double)SHADOW_HEIGHT / (SHADOW_HEIGHT - TOP_SHADOW_SIZE - BOTTOM_SHADOW_SIZE)));		
	}
	
	private int calculateHeight()
	{
		// Mirror of calculateWidth: available width, minus shadow, divided by the 86:54 ratio,
		// with the vertical shadow added back.
		return (int)Math.round((1 / CARD_RATIO) * SHADOW_HEIGHT / (SHADOW_HEIGHT - TOP_SHADOW_SIZE - BOTTOM_SHADOW_SIZE) * availableWidth / ((double)SHADOW_WIDTH / (SHADOW_WIDTH - LEFT_SHADOW_SIZE - RIGHT_SHADOW_SIZE)));
	}
}
