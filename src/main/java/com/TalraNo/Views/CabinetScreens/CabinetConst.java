/*
 * Holds shared constants for the account screens: recovery-mode codes passed to
 * PCPreferences.setRecovery, and intent extra keys.
 */
package com.TalraNo.Views.CabinetScreens;

/**
 * Константы активити личного кабинета
 */
public class CabinetConst 
{
	public static final int    RECOVERY_MODE_NONE             = 0;
	public static final int    RECOVERY_MODE_PSWRECOVERY      = 1;
	public static final int    RECOVERY_MODE_PSWCHANGE        = 2;
	public static final int    RECOVERY_MODE_LOGINCHANGE      = 3;
	
	public static final String ARG_PSW_RECOVERY               = "CabinetConst.ARG_PSW_RECOVERY";

	/**
	 * ChangeLoginActivity reads these two extras from its intent, and a non-null login sends it
	 * straight to code entry.
	 */
	public static final String FIELD_PSW           			  = "CabinetConst.FIELD_PSW";
	public static final String FIELD_LOGIN        	          = "CabinetConst.FIELD_LOGIN";
}
