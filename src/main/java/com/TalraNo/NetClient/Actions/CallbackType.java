/*
 * One list of callbacks per action outcome.
 */
package com.TalraNo.NetClient.Actions;

public enum CallbackType{
	ON_SUCCESS, ON_CANCEL, ON_FAIL;
	
}
