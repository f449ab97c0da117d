/*
 * Holds an available area in pixels and returns it as the barcode size. The data and format passed
 * to getBarcodeSize are stored but do not change the result.
 */
package com.TalraNo.Common;

import android.graphics.Point;

import com.google.zxing.BarcodeFormat;

public class ShowBarcodeMetrics // TODO доделать самостоятельный расчет доступного размера под штрихкод
{
	private int availableWidth;
	private int availableHeight;
	
	private String data;

	private BarcodeFormat format;
	
	public ShowBarcodeMetrics(int width, int height)
	{
		availableWidth = width;
		availableHeight = height;
	}
	
	public void setAvailableSize(int width, int height)
	{
		availableWidth = width;
		availableHeight = height;
	}
	
    public Point getBarcodeSize(String data, com.google.zxing.BarcodeFormat format)
    {
    	this.data = data;
    	this.format = format;
    	
    	// For example, an instance built with 600 and 300 returns Point(600, 300) for any data or
    	// format.
    	return new Point(availableWidth, availableHeight);
	}
}
