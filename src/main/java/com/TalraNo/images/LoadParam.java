/*
 * Mutable holder for a source file, a target size, a sample size and an aspect ratio; it can be
 * copied through the copy constructor or through set().
 */
package com.TalraNo.images;

import java.io.File;

public class LoadParam {
	
	public File srcFile;
	
	public int width, height;
	
	public int sampleSize;
	
	public float ratio;
	
	public LoadParam(File srcFile, int sampleSize, float ratio, int width, int height){
		this.srcFile=srcFile;
		this.sampleSize=sampleSize;
		this.ratio=ratio;
		this.width=width;
		this.height=height;
	}
	
	public LoadParam(LoadParam src){
		this.srcFile=src.srcFile;
		this.sampleSize=src.sampleSize;
		this.ratio=src.ratio;
		this.width=src.width;
		this.height=src.height;
	}
	
	public void set(LoadParam src){
		this.srcFile=src.srcFile;
		this.sampleSize=src.sampleSize;
		this.ratio=src.ratio;
		this.width=src.width;
		this.height=src.height;
	}

    public void applyRatio(){
        //height = width/ratio
        //width = ratio*height
        if (width>0){
            height = (int)((float)width/ratio);
        }else{
            width = (int) ((float)height*ratio);
        }
    }
}
