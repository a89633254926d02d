/*
 * Holds a process-wide CashBox and the Application in static fields. Init must run first, because
 * openCashbox and setDuration return silently while cashBox is null. Init gets the Application by
 * reflection on android.app.AppGlobals.getInitialApplication.
 */
package com.sankuai.mtcashboxsdk;

import android.app.Application;
import android.content.Intent;

import java.lang.reflect.Method;

public class MTCashboxSdkHelper {
    private static Application mApplication;

    public static CashBox cashBox;

    public static void Init() {
        try {
            // cashBox is set before the reflective lookup, so if that lookup throws, drawer calls
            // still work but no broadcast is sent.
            cashBox = new CashBox();

            Class<?> activityThread = Class.forName("android.app.AppGlobals");
            Method getInitialApplication = activityThread.getMethod("getInitialApplication");

            mApplication = (Application) getInitialApplication.invoke(null);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    public static void openCashbox() {
        if(null == cashBox){
            return;
        }
        Intent intent = new Intent("sankuai.hardware.intent.action.CASHBOX_OPEN");
        // The broadcast goes out before the drawer is opened and is skipped when no Application
        // was found.
        if (null != mApplication) mApplication.sendBroadcast(intent);
        cashBox.openCashBox();
    }

    public static void setDuration(int sec) {
        if (null == cashBox) {
            return;
        }
        cashBox.setDuration(sec);
    }

}
