/*
 * Opens a cash drawer by one of two routes chosen from system properties. One route writes 1 to a
 * gpioctl sysfs node through a shell. The other calls the native openCashBoxNative from the
 * CashBoxJNI library loaded in the static initializer. getModel and getCashboxApi read
 * ro.product.model and ro.cashbox.api by reflection on android.os.SystemProperties and turn an
 * empty value into null; openCashBox then picks the route from those two values.
 */
package com.sankuai.mtcashboxsdk;

import android.util.Log;

import java.io.IOException;
import java.lang.reflect.Method;

public class CashBox {
    private static final String TAG = "CashBox";
    static {
        try {
            // Runs once when the class is initialised, before any native method below can be
            // called.
            System.loadLibrary("CashBoxJNI");
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void openCashBox(){
        String model = getModel();
        String api = getCashboxApi();
        // Decision table: api unset and model "MT-A4" writes to sysfs; api unset with any other or
        // unknown model calls native; "mtsysnode" writes to sysfs; "mtdevnode" calls native; any
        // other api value does nothing.
        if (api == null) {
            if (model != null && model.equals("MT-A4")) {
                execCmd(new String[]{"sh",
                        "-c", "echo 1 >/sys/class/neostra_gpioctl/dev/gpioctl"});
            } else {
                openCashBoxNative();
            }
        } else if (api.equals("mtsysnode")) {
            execCmd(new String[]{"sh",
                    "-c", "echo 1 >/sys/class/neostra_gpioctl/dev/gpioctl"});
        } else if (api.equals("mtdevnode")) {
            openCashBoxNative();
        }
    }
    private void execCmd(String[] cmd){
        Runtime rt = Runtime.getRuntime();
        try {
            // exec starts the shell without waiting for it, so reaching the success log only means
            // the process was launched, not that the write took effect.
            rt.exec(cmd);
            Log.d(TAG,"cmd("+cmd+")exect successfully!");
        } catch (IOException e) {
            Log.d(TAG,"cmd("+cmd+")exect failed!");
        }
    }

    private String getModel() {
        String model = null;
        try {
            // SystemProperties is reached by reflection; get(String) is static, so the receiver
            // passed to invoke is ignored, and any reflective failure is caught, leaving model
            // null.
            Class SystemProperties = Class.forName("android.os.SystemProperties");
            //参数类型
            Class[] typeArgs = new Class[1];
            typeArgs[0] = String.class;
            Method get = SystemProperties.getMethod("get", typeArgs);
            //参数
            Object[] valueArgs = new Object[1];
            valueArgs[0] = "ro.product.model";
            model = (String)get.invoke(SystemProperties, valueArgs);
            // An empty property value is treated like an unset one, so openCashBox only has to
            // check for null.
            if (model != null && model.length() == 0) model = null;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return model;
    }

    private String getCashboxApi() {
        String api = null;
        try {
            Class SystemProperties = Class.forName("android.os.SystemProperties");
            //参数类型
            Class[] typeArgs = new Class[1];
            typeArgs[0] = String.class;
            Method get = SystemProperties.getMethod("get", typeArgs);
            //参数
            Object[] valueArgs = new Object[1];
            valueArgs[0] = "ro.cashbox.api";
            // Same lookup as getModel, for the ro.cashbox.api property.
            api = (String)get.invoke(SystemProperties, valueArgs);
            if (api != null && api.length() == 0) api = null;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return api;
    }

    /**
     * Static natives bound from CashBoxJNI; openCashBox calls openCashBoxNative without needing an
     * instance.
     */
    public static native int openCashBoxNative();

    public static native int getStatusNative();

    public static native int setDurationNative(int seconds);

    public int getStatus(){
	return -1;
    }

    public void setDuration(int sec){
    }

}
