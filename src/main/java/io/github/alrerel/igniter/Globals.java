package io.github.alrerel.igniter;

import android.content.Context;

import java.io.File;

/**
 * Paths of the files the proxy uses, all in the app's own files dir, and the one shared
 * TrojanConfig. Set up by InitializerHelper.runInit when the application is attached.
 */
public class Globals {
    private static String filesDir;
    private static TrojanConfig trojanConfigInstance;

    public static void Init(Context context) {
        filesDir = context.getFilesDir().getAbsolutePath();
        trojanConfigInstance = new TrojanConfig();
        trojanConfigInstance.setCaCertPath(getCaCertPath());
    }

    public static String getCaCertPath() {
        return filesDir + File.separator + "cacert.pem";
    }

    public static String getCountryMmdbPath() {
        return filesDir + File.separator + "country.mmdb";
    }

    public static String getClashConfigPath() {
        return filesDir + File.separator + "clash_config.yaml";
    }

    public static String getTrojanConfigPath() {
        return filesDir + File.separator + "config.json";
    }

    public static TrojanConfig getTrojanConfigInstance() {
        return trojanConfigInstance;
    }
}
