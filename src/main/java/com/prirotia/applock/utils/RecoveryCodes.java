/*
 * Draws a recovery code from SecureRandom in the range 0 to 99,999,999, stores it in AppSettings,
 * and sets the stored first-time flag to false.
 */
package com.prirotia.applock.utils;

import android.content.Context;

import com.prirotia.applock.model.AppSettings;

import java.security.SecureRandom;
import java.util.Random;

public class RecoveryCodes {

    public static void generateRecoveryCode(Context context) {
        Random random = new SecureRandom();
        int code = random.nextInt(100000000);
        AppSettings.getInstance(context).putBoolean("com.prirotia.applock.FIRST_TIME_67FIRST_TIME_67", false);
        AppSettings.getInstance(context).putInt("com.prirotia.applock.RECOVERY_CODE", code);
    }
}
