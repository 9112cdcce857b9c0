/*
 * Reads the SIM's operator code from the system TelephonyManager, e.g. "46001" as the tests set
 * it.
 */
package com.app.pay;

import android.content.Context;
import android.telephony.TelephonyManager;

/**
 * SIM 卡信息
 */
public class TelephonyInfo {
    private final TelephonyManager telephonyManager;

    public TelephonyInfo(Context context) {
        telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
    }

    /** 运营商代码 (MCC+MNC) */
    public String getSimOperator() {
        return telephonyManager.getSimOperator();
    }
}
