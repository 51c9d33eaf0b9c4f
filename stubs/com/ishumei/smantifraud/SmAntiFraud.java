// Stand-in for the Shumei anti-fraud SDK (not served by any registry): gives the device a lasting id.
package com.ishumei.smantifraud;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.UUID;

public class SmAntiFraud {
    private static volatile String deviceId = "";

    public enum EncryptVer { V3 }

    public static class SmOption {
        private String organization;
        private String appId;
        private String publicKey;
        private EncryptVer encryptVer;

        public String getOrganization() {
            return organization;
        }

        public void setOrganization(String organization) {
            this.organization = organization;
        }

        public String getAppId() {
            return appId;
        }

        public void setAppId(String appId) {
            this.appId = appId;
        }

        public String getPublicKey() {
            return publicKey;
        }

        public void setPublicKey(String publicKey) {
            this.publicKey = publicKey;
        }

        public EncryptVer getEncryptVer() {
            return encryptVer;
        }

        public void setEncryptVer(EncryptVer encryptVer) {
            this.encryptVer = encryptVer;
        }
    }

    /** Reads the device id kept from an earlier run, or makes and keeps a new one. */
    public static void create(Context context, SmOption option) {
        SharedPreferences prefs = context.getSharedPreferences("smantifraud", Context.MODE_PRIVATE);
        String id = prefs.getString("deviceId", null);
        if (id == null) {
            id = UUID.randomUUID().toString();
            prefs.edit().putString("deviceId", id).apply();
        }
        deviceId = id;
    }

    /** "" until create has run. */
    public static String getDeviceId() {
        return deviceId;
    }
}
