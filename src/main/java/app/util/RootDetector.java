/*
 * Heuristics for rooted devices and emulators. A single shared instance computes the rooted flag
 * once, checking build tags for test-keys, then known su file paths, then running which su,
 * stopping at the first positive. Static helpers also return the labels of installed packages
 * whose names appear in a given list and inspect Build fields for emulator signatures.
 */
package app.util;

import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;

import ws.cysano.im.ui.KexinApp;

public class RootDetector {

    public boolean rooted = false;

    public RootDetector() {
        // The result is fixed for the instance's lifetime; rooting after the first getInstance
        // call is not seen.
        rooted = isTestKeysBuild() || hasSuPaths() || hasSuBinary();
    }

    public boolean isRooted() {
        return rooted;
    }

    /**
     * The local list is created empty, so this returns the PackageManager's full installed list
     * queried with no flags.
     */
    public static List getInstalledPackages2() {
        PackageManager pm = KexinApp.getInstance().getPackageManager();
        List packages = new ArrayList();
        if (packages.size() == 0) {
            return pm.getInstalledPackages(0);
        } else {
            return packages;
        }
    }

    public static boolean isTestKeysBuild() {
        String buildTags = android.os.Build.TAGS;
        return buildTags != null && buildTags.contains("test-keys");
    }

    public static boolean hasSuPaths() {
        final String[] paths = {
                "/system/app/Superuser.apk",
                "/sbin/su",
                "/system/bin/su",
                "/system/xbin/su",
                "/data/local/xbin/su",
                "/data/local/bin/su",
                "/system/sd/xbin/su",
                "/system/bin/failsafe/su",
                "/data/local/su"
        };
        for (final String path : paths) {
            if (new File(path).exists())
                return true;
        }
        return false;
    }

    /**
     * A first line of output from which counts as found; no output, a missing which binary or any
     * Throwable counts as not found, and the process is destroyed in every case.
     */
    public static boolean hasSuBinary() {
        Process process = null;
        try {
            process = Runtime.getRuntime().exec(new String[]{"/system/xbin/which", "su"});
            BufferedReader in = new BufferedReader(new InputStreamReader(process.getInputStream()));
            // any output from which means su was found on the path
            if (in.readLine() != null)
                return true;
            else
                return false;
        } catch (Throwable t) {
            return false;
        } finally {
            if (process != null)
                process.destroy();
        }
    }

    /**
     * Matching is by exact package name; each package adds at most one label since the inner loop
     * breaks on its first match, and the result holds labels, not package names.
     */
    public static ArrayList getInstalledAppNames(String[] tocheck) {

        ArrayList installedApps = new ArrayList();
        final List<PackageInfo> installedPackages = getInstalledPackages2();
        ArrayList<String> strings = new ArrayList();
        for (PackageInfo pi : installedPackages) {
            for (String root : tocheck) {
                if (root.equals(pi.packageName)) {
                    String appname = pi.applicationInfo.loadLabel(
                            KexinApp.getInstance().getPackageManager()).toString();
                    strings.add(appname);
                    CMTracer.debug("RootUtil", "getInstallAppName app = " + appname);
                    break;
                }
            }
        }

        return strings;
    }

    public static boolean isRunningOnEmulator() {
        String fingerPrint = Build.FINGERPRINT;
        String model = Build.MODEL;
        String manufacture = Build.MANUFACTURER;
        String brand = Build.BRAND;
        String device = Build.DEVICE;
        String product = Build.PRODUCT;
        CMTracer.info("RootUtil", "isRunningOnEmulator fingerprint " + fingerPrint + " model "
                + model
                + " manufacture " + manufacture + " brand " + brand + " product " + product);

        // Any one marker suffices; the brand and device pair below must both start with generic.
        if (fingerPrint.startsWith("generic")
                || model.contains("google_sdk")
                || model.contains("Emulator")
                || model.contains("Android SDK built for x86")
                || manufacture.contains("Genymotion")) {
            return true;
        }

        if (brand.startsWith("generic") && device.startsWith("generic")) {
            return true;
        }

        if ("google_sdk".equals(product)) {
            return true;
        }

        return false;
    }

    /**
     * The holder defers building the instance, and so running the root checks, until getInstance
     * is first called.
     */
    public abstract static class InstanceHolder {
        public static final RootDetector INSTANCE = new RootDetector();

        public static RootDetector getInstance() {
            return INSTANCE;
        }
    }

    public static RootDetector getInstance() {
        return InstanceHolder.getInstance();
    }

}
