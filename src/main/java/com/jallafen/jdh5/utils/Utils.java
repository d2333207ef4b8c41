/*
 * Supplies device identifiers: an OAID that an identifier SDK delivers through a callback, the
 * phone's IMEI when READ_PHONE_STATE is granted, and the Android ID as the last fallback. initOaid
 * must run first, because only its callback overwrites the shared static field. Until then getOaid
 * and the OAID branch of getDeviceId see "unknown". getDeviceId returns the first of IMEI, OAID
 * and Android ID that is not "unknown".
 */
package com.jallafen.jdh5.utils;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.provider.Settings;
import android.text.TextUtils;

import com.jallafen.gamesdk.common.utils_base.utils.ContextUtils;
import com.jallafen.gamesdk.common.utils_base.utils.LogUtils;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;

public class Utils {

  /**
   * Volatile because the SDK callback can write it on another thread while the getters read it. It
   * stays "unknown" until a callback succeeds.
   */
  private static volatile String oaid = "unknown";

  private static Utils instance;

  /**
   * Lazily creates the single instance. The method is synchronized so that concurrent first calls
   * share one object.
   */
  public static synchronized Utils getInstance() {
    if (instance == null) instance = new Utils();
    return instance;
  }

  /**
   * oaid
   */
  public void initOaid(Context context) {
    // 反射相关类
    try {
      // The SDK classes are loaded by name and its listener is built as a dynamic proxy. If the
      // classes are absent, the exception is caught below and oaid keeps its default.
      Class<?> idSupplierImplCls = Class.forName("com.bun.miitmdid.interfaces.IIdentifierListener");
      Object supplierListener =
          Proxy.newProxyInstance(
              idSupplierImplCls.getClassLoader(),
              new Class[]{idSupplierImplCls},
              new InvocationHandler() {
                @Override
                public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
                  // 反射获取oaid；不支持时supplier为空
                  if (args == null || args.length < 2 || args[1] == null) return null;
                  // The second callback argument is the supplier object, and its getOAID is called
                  // reflectively.
                  oaid = (String) args[1].getClass().getMethod("getOAID").invoke(args[1]);
                  LogUtils.d("JDSDK","oaid："+oaid);
                  return null;
                }
              });
      Class<?> callInitCls = Class.forName("com.bun.miitmdid.core.MdidSdkHelper");

      Method callInitMtd =
          callInitCls.getMethod("InitSdk", Context.class, boolean.class, idSupplierImplCls);
      // InitSdk is static, so the receiver passed to invoke is null.
      callInitMtd.invoke(null, context, true, supplierListener);
    } catch (Exception e) {
      e.printStackTrace();
    }
  }

  public String getOaid(){
    return oaid;
  }

  public String getDeviceId(Context context){
    // Example: with no phone permission and an OAID of "abc", the IMEI is "unknown", so "abc" is
    // returned.
    if (!getIMEI(context).equals("unknown")) return getIMEI(context);
    if (!getOaid().equals("unknown")) return oaid;
    return getAndroidId(context);
  }

  public String getIMEI(Context context) {
    String imei = null;
    if (checkPermission(context, Manifest.permission.READ_PHONE_STATE))
      imei = (String) ContextUtils.invokeTelephonyManagerMethod("getDeviceId", context);
    // A missing, empty or all-zero IMEI such as "000000000000000" becomes the single sentinel that
    // callers compare against.
    if (TextUtils.isEmpty(imei) || isZero(imei)) imei = "unknown";
    return imei;
  }

  public String getAndroidId(Context context){
    String androidId = Settings.System.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
    return androidId;
  }

  private boolean checkPermission(Context context, String permission) {
    PackageManager pkgManager = context.getPackageManager();
    return pkgManager.checkPermission(permission, context.getPackageName()) == PackageManager.PERMISSION_GRANTED;
  }

  private boolean isZero(String string) {
    for (int i = 0; i < string.length(); i++) {
      if (string.charAt(i) != '0') {
        return false;
      }
    }
    // Reached only when every character is '0'. Callers check for an empty string before calling
    // this.
    return true;
  }
}
