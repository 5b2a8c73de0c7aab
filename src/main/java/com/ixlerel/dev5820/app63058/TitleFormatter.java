package com.ixlerel.dev5820.app63058;

import android.content.ComponentName;
import android.content.Context;
import android.content.pm.PackageManager;

public final class TitleFormatter {
    private TitleFormatter() {
    }

    /**
     * The label of the screen at index in activity_000_classes; empty when there is none.
     */
    public static String getParentTitle(final Context context, final int index) {
        final String[] names = context.getResources().getStringArray(R.array.activity_000_classes);
        if (index < 0 || index >= names.length) {
            return "";
        }
        final PackageManager packageManager = context.getPackageManager();
        try {
            final ComponentName component = new ComponentName(context, context.getPackageName() + "." + names[index]);
            return packageManager.getActivityInfo(component, 0).loadLabel(packageManager).toString();
        } catch (final PackageManager.NameNotFoundException e) {
            return "";
        }
    }
}
