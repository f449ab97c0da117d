/*
 * Reopens a screen chosen by the stored recovery mode and passes the stored login and password to
 * it. Mode 1 opens registration in password-recovery mode, 2 opens password change and 3 opens
 * login change.
 */
package com.TalraNo.Views.CabinetScreens;

import android.app.Activity;
import android.content.Intent;

import com.TalraNo.Common.PCPreferences;

public class RecoveryForSms
{
    
    public static void recoverActivity(Activity activity)
    {
        // Stays null for any other mode, so nothing is started.
        Intent intent = null;
        switch (PCPreferences.getRecoveryMode())
        {
        case 1:
            intent =
                new Intent(activity,RegistrationActivity.class);
            intent.putExtra("CabinetConst.ARG_PSW_RECOVERY", true);
            break;
        case 2:
            intent =
                new Intent(activity,ChangePasswordActivity.class);
            break;
        case 3:
            intent =
            new Intent(activity,ChangeLoginActivity.class);
            break;
        default:
            break;
        }

        if (intent != null)
        {
            // Both stored values are added whichever screen was chosen.
            intent.putExtra("CabinetConst.FIELD_LOGIN",
                    PCPreferences.getRecoveryLogin());
            intent.putExtra("CabinetConst.FIELD_PSW",
                    PCPreferences.getRecoveryPsw());
            activity.startActivity(intent);
        }
    }

}
