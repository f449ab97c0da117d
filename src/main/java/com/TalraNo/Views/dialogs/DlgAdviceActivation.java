package com.TalraNo.Views.dialogs;

/**
 * The advice MainActivity shows once after the first-run tutorial. It is the registration advice
 * (layout dlg_alert_2buttons, strings dlg_adv_registration_*): the right button opens
 * CheckRegistrationActivity, the left one only closes the dialog.
 */
public class DlgAdviceActivation extends AdviceRegistration {
}
