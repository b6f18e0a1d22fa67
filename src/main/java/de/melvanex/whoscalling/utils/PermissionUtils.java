/*
 * Checks and requests runtime permissions, taking a full or reduced set from a boolean resource.
 * checkAndRequestPermissions is the entry point. When any permission in the chosen set is missing,
 * it either asks the system at once or first shows permissionExplanationDialog, whose OK button
 * sends the same request. Every request carries REQUEST_CODE, so the result reaches the activity's
 * permission-result callback under that code. Below API 23 the check methods report everything as
 * granted, since runtime permissions do not exist there.
 */
package de.melvanex.whoscalling.utils;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;
import android.text.Html;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import de.melvanex.whoscalling.GlobalSettings;
import de.melvanex.whoscalling.R;

public class PermissionUtils {

    /**
     * Passed as the request code by checkAndRequestPermissions and by the dialog's OK button.
     */
    public static final int REQUEST_CODE = 2448;

    private static final String[] PERMISSIONS_REDUCED = {
            Manifest.permission.READ_CONTACTS,
            Manifest.permission.READ_PHONE_STATE,

            Manifest.permission.ACCESS_COARSE_LOCATION,
            Manifest.permission.ACCESS_FINE_LOCATION,
    };

    /**
     * Differs from the reduced set only by adding RECEIVE_SMS and READ_CALL_LOG.
     */
    private static final String[] PERMISSIONS_FULL = {
            Manifest.permission.READ_CONTACTS,
            Manifest.permission.RECEIVE_SMS,
            Manifest.permission.READ_PHONE_STATE,
            Manifest.permission.READ_CALL_LOG,

            Manifest.permission.ACCESS_COARSE_LOCATION,
            Manifest.permission.ACCESS_FINE_LOCATION,
    };

    /**
     * Only PERMISSION_DENIED counts as missing, and any other result is treated as granted.
     */
    public static boolean permissionGranted(Activity activity, String permission) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (ContextCompat.checkSelfPermission(activity, permission) == PackageManager.PERMISSION_DENIED) {
                return false;
            }
        }
        return true;
    }

    /**
     * Stops at the first denied entry, and an empty array returns true.
     */
    public static boolean permissionsGranted(Activity activity, String[] permissions) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            for (String permission : permissions) {
                if (ContextCompat.checkSelfPermission(activity, permission) == PackageManager.PERMISSION_DENIED) {
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * Same loop as permissionsGranted but over the set from getPermissions, so the answer follows
     * the use_full_permissions resource.
     */
    public static boolean allPermissionsGranted(Activity activity) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            String[] permissions = getPermissions(activity);
            for (String permission : permissions) {
                if (ContextCompat.checkSelfPermission(activity, permission) == PackageManager.PERMISSION_DENIED) {
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * shouldShowExplanationAlways forces the dialog. Otherwise it appears only when the system
     * asks for a rationale for at least one permission. Does nothing when everything is already
     * granted.
     */
    public static void checkAndRequestPermissions(Activity activity, boolean shouldShowExplanationAlways) {
        if (!allPermissionsGranted(activity)) {
            // Do we need to explain the permissions?
            String[] permissions = getPermissions(activity);
            boolean shouldExplain = shouldShowExplanationAlways;
            for (String permission : permissions) {
                // if at least one permission requires explanation -> show it.
                if (ActivityCompat.shouldShowRequestPermissionRationale(activity, permission)) {
                    shouldExplain = true;
                    break;
                }
            }

            if (shouldExplain) {
                // openSettings is false so OK requests the permissions; sponsored is always true
                // here, picking the sponsored text whatever isSponsored returns.
                permissionExplanationDialog(activity, false, true);
                return;
            }

            // No explanations needed, so request the permission directly
            requestPermissions(activity, getPermissions(activity), REQUEST_CODE);
        }
    }

    /**
     * Not cancelable, so the user must press a button. With openSettings true the positive button
     * opens the system settings page and finishes the activity. Otherwise it requests the
     * permissions again.
     */
    public static void permissionExplanationDialog(final Activity activity, boolean openSettings, final boolean sponsored) {
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setCancelable(false);
        builder.setTitle(R.string.runtime_permission_title);
        if (sponsored)
            builder.setMessage(Html.fromHtml(activity.getString(R.string.runtime_permission_explanation_sponsored)));
        else
            builder.setMessage(Html.fromHtml(activity.getString(R.string.runtime_permission_explanation)));
        if (openSettings) {
            builder.setPositiveButton(R.string.settings, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    openAndroidAppSettings(activity);
                    activity.finish();
                }
            });
        } else {
            builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    requestPermissions(activity, getPermissions(activity), REQUEST_CODE);
                }
            });
        }
        final GlobalSettings settings = GlobalSettings.getInstance(activity.getApplicationContext());
        // isSponsored is read once for the label and again at click time. When not sponsored, the
        // negative button only closes the dialog and the activity stays open without the
        // permissions.
        builder.setNegativeButton(settings.isSponsored() ? activity.getString(R.string.dialog_sponsored_decline) : activity.getString(android.R.string.cancel), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                if (settings.isSponsored()) {
                    activity.finish();
                }
            }
        });
        builder.create().show();
    }

    /**
     * resultCode is handed to the system as the request code and comes back with the result.
     */
    public static void requestPermissions(Activity activity, String[] permissions, int resultCode) {
        ActivityCompat.requestPermissions(activity, permissions, resultCode);
    }

    /**
     * Wraps one permission in an array so it takes the same path.
     */
    public static void requestPermission(Activity activity, String permission,  int resultCode) {
        requestPermissions(activity, new String[]{permission}, resultCode);
    }


    /**
     * Opens App Settings
     *
     * @param context App Context
     */
    private static void openAndroidAppSettings(Context context) {
        Intent i = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
        // NEW_TASK lets this start from a non-activity context. The package URI opens this app's
        // own details page.
        i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        Uri uri = Uri.fromParts("package", context.getPackageName(), null);
        i.setData(uri);
        context.startActivity(i);
    }

    /**
     * get the full or reduced version of permissions as defined in the config
     * @param c context
     * @return permissions
     */
    private static String[] getPermissions(Context c) {
        // Read on every call, so each check and request uses the current resource value.
        boolean full = c.getResources().getBoolean(R.bool.use_full_permissions);
        return full ? PERMISSIONS_FULL : PERMISSIONS_REDUCED;
    }

}
