/*
 * Chooses which in-app billing store the module targets from the marketTarget argument, then
 * reports whether that store left purchase data that could be restored. The constructor maps the
 * argument to a target number once and records an unknown value in a private error object, and
 * setInappTarget can replace that number later. isExistRestoreData reads the table entry for the
 * target. The entry is either a class loaded by reflection and asked for its purchase data, or a
 * properties file in the app's files directory checked for billingNum. Both paths take the current
 * activity from HiveActivity.INSTANCE.
 */
package com.daldavel.module.helper;

import android.content.Context;
import android.text.TextUtils;

import com.daldavel.module.C2SModuleArgument;
import com.daldavel.module.C2SModuleError;
import com.galvivo.HiveActivity;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.lang.reflect.Constructor;
import java.lang.reflect.Method;
import java.util.Properties;

public class C2SModuleInappHelper {
    // Indexed by inapp target minus one.
    private final String[] inappTargetFiles = new String[]{null, "com.daldavel.module.inapp.tstore.BillingDatabase", "com.daldavel.module.inapp.ollehmarket.BillingDatabase", "com.daldavel.module.inapp.ozstore.BillingDatabase", "ThirdPartyBilling.properties", "com.daldavel.module.inapp.qiip.BillingDatabase", "HamiBilling.properties", "LebiBilling.properties", "com.daldavel.module.inapp.plasma.BillingDatabase", "com.daldavel.module.inapp.amazon.BillingDatabase", "com.daldavel.module.inapp.kddi.BillingDatabase", "com.daldavel.module.inapp.mm.BillingDatabase", "com.daldavel.module.inapp.mbiz.BillingDatabase", null, "com.daldavel.module.inapp.googleplay.BillingDatabase", "com.daldavel.module.inapp.galaxystore.BillingDatabase"};
    /**
     * Receives the FailInitialization error that initializeTarget sets when marketTarget has an
     * unknown value.
     */
    private final C2SModuleError error = new C2SModuleError();
    /**
     * Holds -1 when no target could be chosen; otherwise it is a 1-based position in
     * inappTargetFiles.
     */
    private int inappTarget;

    /**
     * Replaces the value chosen by the constructor; isExistRestoreData reads it as a 1-based table
     * position.
     */
    public void setInappTarget(int inappTarget) {
        this.inappTarget = inappTarget;
    }

    public C2SModuleInappHelper(C2SModuleArgument args) {
        this.inappTarget = initializeTarget(args, this.error);
    }

    /**
     * Returns false rather than throwing for target -1, a null entry, an entry of neither kind, or
     * any exception caught on either path.
     */
    public boolean isExistRestoreData() {
        if (this.inappTarget == -1) {
            return false;
        }
        String target = this.inappTargetFiles[this.inappTarget - 1];
        if (target == null) {
            return false;
        }
        // A .BillingDatabase entry names a class that needs a public Context constructor and
        // public no-argument getPurchaseData and close methods. For example, target 15 selects
        // entry 14, the googleplay class.
        if (target.endsWith(".BillingDatabase")) {
            try {
                Class<?> cls = Class.forName(target);
                Constructor<?> constructor = cls.getConstructor(new Class[]{Context.class});
                Object instance = constructor.newInstance(new Object[]{HiveActivity.INSTANCE.getRecentActivity()});
                Method getPurchaseDataMethod = cls.getMethod("getPurchaseData", new Class[0]);
                String[][] restoreData = (String[][]) getPurchaseDataMethod.invoke(instance, new Object[0]);
                Method closeMethod = cls.getMethod("close", new Class[0]);
                // close runs before the result is inspected, so the instance is closed whether the
                // answer is true or false.
                closeMethod.invoke(instance, new Object[0]);
                // At least one row of purchase data means there is something to restore.
                if (restoreData == null || restoreData.length <= 0) {
                    return false;
                }
                return true;
            } catch (Exception e) {
                e.printStackTrace();
                return false;
            }
        } else if (!target.endsWith(".properties")) {
            return false;
        } else {
            // A properties entry is a bare file name resolved against the files directory. For
            // example, target 5 selects entry 4 and reads ThirdPartyBilling.properties there.
            File propertiesFile = new File(HiveActivity.INSTANCE.getRecentActivity().getFilesDir().getPath() + "/" + target);
            Properties properties = new Properties();
            if (!propertiesFile.exists()) {
                return false;
            }
            try {
                FileInputStream inputStream = new FileInputStream(propertiesFile);
                try {
                    // Each branch closes the stream itself: after a successful load, before
                    // returning false on an Exception, and before rethrowing any other Throwable.
                    properties.load(inputStream);
                    try {
                        inputStream.close();
                    } catch (IOException ignored) {
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    try {
                        inputStream.close();
                    } catch (IOException ignored) {
                    }
                    return false;
                } catch (Throwable t) {
                    try {
                        inputStream.close();
                    } catch (IOException ignored) {
                    }
                    throw t;
                }
                // Restore data exists only when billingNum is present and non-empty.
                return !TextUtils.isEmpty(properties.getProperty("billingNum", null));
            } catch (Exception e) {
                e.printStackTrace();
                return false;
            }
        }
    }

    /**
     * Compares marketTarget exactly and case-sensitively against the known names. A missing key
     * defaults to 15, the same number googleplay gets. An unknown value sets FailInitialization on
     * err and returns -1.
     */
    private int initializeTarget(C2SModuleArgument args, C2SModuleError err) {
        if (args.containsKey("marketTarget")) {
            String marketTarget = args.getString("marketTarget");
            if (TextUtils.equals(marketTarget, "tstore")) {
                return 2;
            }
            if (TextUtils.equals(marketTarget, "samsungapps")) {
                return 9;
            }
            if (TextUtils.equals(marketTarget, "thirdpartybilling")) {
                return 5;
            }
            if (TextUtils.equals(marketTarget, "lebi")) {
                return 8;
            }
            if (TextUtils.equals(marketTarget, "googleplay")) {
                return 15;
            }
            if (TextUtils.equals(marketTarget, "googleplay_lebi")) {
                return 99;
            }
            if (TextUtils.equals(marketTarget, "amazon")) {
                return 10;
            }
            if (TextUtils.equals(marketTarget, "galaxystore")) {
                return 16;
            }
            err.setError("inapp target count is 0", C2SModuleError.Code.FailInitialization);
            return -1;
        }
        return 15;
    }

    /**
     * Returns the target last set by the constructor or setInappTarget, which is -1 when
     * marketTarget was not recognised.
     */
    public int getTarget(C2SModuleError err) {
        return this.inappTarget;
    }
}
