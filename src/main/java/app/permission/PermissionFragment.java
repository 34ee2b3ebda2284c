/*
 * Lists the permission groups a game needs and keeps asking for them until all are granted or the
 * player ends the game. createView reads two arrays from the arguments: every permission to
 * describe, and the subset requested by the positive button. A resolver maps each permission to a
 * group, and each group gets one row. The row's icon, label and description come first from the
 * host theme, then from the platform, then from the resolver's own theme. A denial shows
 * showPermissionDialog. Once a denial comes without rationale, the dialog sends the player to app
 * settings, and onResume rechecks on return.
 */
package app.permission;

import app.customerservice.dialog.DialogBuilder;
import app.fragment.BaseLoginFragment;
import app.support.AppSettingsNavigator;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.content.pm.PermissionGroupInfo;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.text.Html;
import android.util.Log;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.dranoto.sdk.PangSdk;
import com.dranoto.sdk.R;
import com.dranoto.sdk.permission.PermissionManager;
import com.dranoto.sdk.theme.PangThemeProvider;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;

public class PermissionFragment extends BaseLoginFragment {
    /**
     * Stays true until a denial arrives with no rationale; after that the dialog offers settings
     * instead of a new request.
     */
    public boolean canRequestAgain = true;
    /**
     * Set in createView from "extra_all_permissions"; used again for re-requests and for the
     * onResume check.
     */
    public String[] permissions;
    public LinearLayout permissionList;
    /**
     * Set when app settings are opened so that the next onResume rechecks, once.
     */
    public boolean resumeRequested;

    /**
     * Maps a permission name to a group name, or to null to skip it. It also holds a theme used as
     * the last source of row values.
     */
    public static abstract class PermissionResolver {
        public Resources resources;
        public PermissionTheme theme;

        public abstract String getPermissionGroup(PackageManager packageManager, String permission);

        public PermissionResolver(Resources resources) {
            this.resources = resources;
            this.theme = (PermissionTheme) PangThemeProvider.getInstance().getTheme(resources, 10);
        }

        /**
         * Ids of 0 or below, such as the -1 default of PermissionInfo, give "" instead of a
         * resource lookup.
         */
        public String getString(int resId) {
            if (resId > 0) {
                return this.resources.getString(resId);
            }
            return "";
        }
    }

    /**
     * Reads the group that the platform declares on the permission.
     */
    public static final class PlatformPermissionResolver extends PermissionResolver {
        public PlatformPermissionResolver(Resources resources) {
            super(resources);
        }

        @Override
        public String getPermissionGroup(PackageManager packageManager, String permission) {
            try {
                // An unknown permission gives null, so no row is added for it.
                return packageManager.getPermissionInfo(permission, PackageManager.GET_META_DATA).group;
            } catch (PackageManager.NameNotFoundException unused) {
                return null;
            }
        }
    }

    /**
     * Fixed table, chosen on SDK levels above P; a permission missing from the table gives null
     * and no row.
     */
    public static final class MappedPermissionResolver extends PermissionResolver {
        public Map<String, String> groupMap = buildGroupMap();

        public MappedPermissionResolver(Resources resources) {
            super(resources);
        }

        @Override
        public String getPermissionGroup(PackageManager packageManager, String permission) {
            return this.groupMap.get(permission);
        }

        /**
         * Several permissions share a group, e.g. READ_ and WRITE_EXTERNAL_STORAGE both map to
         * STORAGE, so the two produce only one row.
         */
        public final Map<String, String> buildGroupMap() {
            HashMap<String, String> hashMap = new HashMap<>();
            hashMap.put("android.permission.CAMERA", "android.permission-group.CAMERA");
            hashMap.put("android.permission.READ_EXTERNAL_STORAGE", "android.permission-group.STORAGE");
            hashMap.put("android.permission.WRITE_EXTERNAL_STORAGE", "android.permission-group.STORAGE");
            hashMap.put("android.permission.READ_CONTACTS", "android.permission-group.CONTACTS");
            hashMap.put("android.permission.GET_ACCOUNTS", "android.permission-group.CONTACTS");
            hashMap.put("android.permission.ACCESS_FINE_LOCATION", "android.permission-group.LOCATION");
            hashMap.put("android.permission.ACCESS_COARSE_LOCATION", "android.permission-group.LOCATION");
            hashMap.put("android.permission.RECORD_AUDIO", "android.permission-group.MICROPHONE");
            hashMap.put("android.permission.READ_PHONE_STATE", "android.permission-group.PHONE");
            hashMap.put("android.permission.BODY_SENSORS", "android.permission-group.SENSORS");
            return hashMap;
        }
    }

    @Override
    public View createView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.frag_permission, container, false);
        // If the arguments or either array are missing, the fragment ends with RESULT_CANCELED and
        // has no view.
        if (getArguments() == null) {
            dismissWithResult(Activity.RESULT_CANCELED);
            return null;
        }
        this.permissions = getArguments().getStringArray("extra_all_permissions");
        final String[] requestedPermissions = getArguments().getStringArray("extra_request_permissions");
        String[] allPermissions = this.permissions;
        if (allPermissions == null || requestedPermissions == null) {
            dismissWithResult(Activity.RESULT_CANCELED);
            return null;
        }
        // A background id of 0 or less, such as the parser's -1 default, keeps the layout's own
        // background.
        PermissionTheme permissionTheme = (PermissionTheme) PangThemeProvider.LazyHolder.INSTANCE.getTheme(getHostContext().getResources(), 11);
        if (!(permissionTheme == null || permissionTheme.backgroundRes <= 0)) {
            view.setBackgroundResource(permissionTheme.backgroundRes);
        }
        this.permissionList = (LinearLayout) view.findViewById(R.id.permissionList);
        PermissionResolver permissionResolver = Build.VERSION.SDK_INT > Build.VERSION_CODES.P ? new MappedPermissionResolver(getHostContext().getResources()) : new PlatformPermissionResolver(getHostContext().getResources());
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        PackageManager packageManager = getActivity().getPackageManager();
        // Groups are added only after a row is built, so a group that yields no label is tried
        // again by later permissions of that group.
        HashSet<String> addedGroups = new HashSet<>();
        for (String permission : allPermissions) {
            String permissionGroup = permissionResolver.getPermissionGroup(packageManager, permission);
            if (permissionGroup != null && !addedGroups.contains(permissionGroup)) {
                // The key into permissionMap is the text after the last dot, e.g.
                // "android.permission-group.CAMERA" gives "CAMERA". A name with no dot is used
                // whole, since -1 + 1 = 0, and a trailing dot leaves an empty key, which is
                // skipped.
                int nameStart = permissionGroup.lastIndexOf(".") + 1;
                if (nameStart < permissionGroup.length()) {
                    String groupName = permissionGroup.substring(nameStart);
                    PermissionTheme.PermissionInfo permissionInfo = permissionTheme == null ? null : (PermissionTheme.PermissionInfo) permissionTheme.permissionMap.getParcelable(groupName);
                    int iconRes = 0;
                    String label = null;
                    String description = null;
                    if (permissionInfo != null) {
                        iconRes = permissionInfo.icon;
                        // A label resource id above 0 takes precedence over literal label text;
                        // the description follows the same rule.
                        label = permissionInfo.labelRes > 0 ? permissionResolver.getString(permissionInfo.labelRes) : permissionInfo.label;
                        description = permissionInfo.descriptionRes > 0 ? permissionResolver.getString(permissionInfo.descriptionRes) : permissionInfo.description;
                    }
                    Drawable drawable = null;
                    try {
                        // Platform data fills only gaps: a drawable when no icon id is set, and a
                        // label from the group's description resource. If that id is 0, getString
                        // gives "", which still counts as a label.
                        PermissionGroupInfo permissionGroupInfo = packageManager.getPermissionGroupInfo(permissionGroup, PackageManager.GET_META_DATA);
                        if (iconRes <= 0) {
                            drawable = permissionGroupInfo.loadIcon(packageManager);
                        }
                        if (label == null) {
                            label = permissionResolver.getString(permissionGroupInfo.descriptionRes);
                        }
                    } catch (PackageManager.NameNotFoundException unused) {
                        // unknown group: the resolver's theme below supplies the values
                    }
                    // Last source, the resolver's theme, fills only values still missing; a
                    // platform drawable blocks its icon.
                    PermissionTheme.PermissionInfo fallbackInfo = (PermissionTheme.PermissionInfo) permissionResolver.theme.permissionMap.getParcelable(groupName);
                    if (fallbackInfo != null) {
                        if (iconRes <= 0 && drawable == null) {
                            iconRes = fallbackInfo.icon;
                        }
                        if (label == null) {
                            label = fallbackInfo.labelRes > 0 ? permissionResolver.getString(fallbackInfo.labelRes) : fallbackInfo.label;
                        }
                        if (description == null) {
                            description = fallbackInfo.descriptionRes > 0 ? permissionResolver.getString(fallbackInfo.descriptionRes) : fallbackInfo.description;
                        }
                    }
                    // Without a label the group gets no row.
                    if (label != null) {
                        // One inflater, themed with the SDK theme, is created lazily and reused
                        // for every row.
                        if (this.inflater == null) {
                            this.inflater = LayoutInflater.from(new ContextThemeWrapper(getHostContext(), PangThemeProvider.getThemeResId()));
                        }
                        View itemView = this.inflater.inflate(R.layout.list_item_permission, this.permissionList, false);
                        ImageView imageView = (ImageView) itemView.findViewById(R.id.icon);
                        if (iconRes > 0) {
                            imageView.setImageResource(iconRes);
                        } else if (drawable != null) {
                            imageView.setImageDrawable(drawable);
                        }
                        ((TextView) itemView.findViewById(R.id.name)).setText(Html.fromHtml(label + " <font color=\"red\"><small><b>" + permissionResolver.getString(R.string.required_permission) + "<b></small></font>"));
                        TextView textView = (TextView) itemView.findViewById(R.id.desc);
                        if (description != null) {
                            textView.setText(description);
                        }
                        this.permissionList.addView(itemView, layoutParams);
                        addedGroups.add(permissionGroup);
                    }
                }
            }
        }
        view.findViewById(R.id.buttonPositive).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View clickedView) {
                // Only the requested subset is asked for, under code 1200, which
                // onRequestPermissionsResult checks.
                PermissionFragment.this.requestPermissions(requestedPermissions, 1200);
            }
        });
        return view;
    }

    @Override
    public boolean close() {
        // Closing the screen shows the game-finish dialog instead of dismissing the fragment.
        PangSdk.getInstance().showGameFinishDialog(getActivity(), null);
        return true;
    }

    /**
     * Builds a dialog that cannot be cancelled: the negative button ends the game, and the
     * positive one re-requests or opens settings, depending on canRequestAgain.
     */
    public final void showPermissionDialog() {
        DialogBuilder dialogBuilder = new DialogBuilder();
        DialogBuilder messageBuilder;
        int positiveButton;
        if (this.canRequestAgain) {
            messageBuilder = dialogBuilder.setMessage(R.string.dialog_need_permission);
            positiveButton = R.string.request_permission;
        } else {
            messageBuilder = dialogBuilder.setMessage(R.string.dialog_need_permission_setting);
            positiveButton = R.string.go_settings;
        }
        messageBuilder.setPositiveButton(positiveButton);
        dialogBuilder.cancelable = false;
        dialogBuilder.negativeRes = R.string.finish_game;
        dialogBuilder.clickListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                if (which != DialogInterface.BUTTON_NEGATIVE) {
                    if (which == DialogInterface.BUTTON_POSITIVE) {
                        if (PermissionFragment.this.canRequestAgain) {
                            PermissionFragment permissionFragment = PermissionFragment.this;
                            // Re-asks only the permissions not yet granted; a null result requests
                            // nothing and the dialog simply closes.
                            String[] deniedPermissions = PermissionManager.LazyHolder.INSTANCE.filterDeniedPermissions(permissionFragment.getActivity(), permissionFragment.permissions);
                            if (deniedPermissions != null) {
                                permissionFragment.requestPermissions(deniedPermissions, 1200);
                                return;
                            }
                            return;
                        }
                        AppSettingsNavigator.openAppSettings(PermissionFragment.this.getActivity());
                        // Lets onResume recheck the grants when the player returns from settings.
                        PermissionFragment.this.resumeRequested = true;
                    }
                } else {
                    PangSdk.getInstance().gameFinish(PermissionFragment.this.getActivity());
                }
            }
        };
        dialogBuilder.show(getActivity());
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] requestedPermissions, int[] grantResults) {
        // Results for other request codes are ignored.
        if (1200 == requestCode) {
            // An interrupted request answers with empty arrays, which grants nothing.
            boolean denied = grantResults.length == 0;
            // Any denial shows the dialog again. A denial with no rationale is taken as final, so
            // later prompts switch to settings.
            for (int i = 0; i < requestedPermissions.length; i++) {
                String permission = requestedPermissions[i];
                if (grantResults[i] != PackageManager.PERMISSION_GRANTED) {
                    Log.d("PermissionFragment", "onRequestPermissionsDenied: " + permission);
                    if (!this.canRequestAgain || shouldShowRequestPermissionRationale(permission)) {
                        denied = true;
                    } else {
                        this.canRequestAgain = false;
                        denied = true;
                    }
                }
            }
            if (denied) {
                showPermissionDialog();
                return;
            }
            // When everything is granted, RESULT_OK is reported and the fragment closes.
            dismissWithResult(Activity.RESULT_OK);
            dismiss();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        if (this.resumeRequested) {
            Activity activity = getActivity();
            String[] allPermissions = this.permissions;
            boolean granted = true;
            // Below M, permissions are granted at install time, so granted stays true.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                for (String permission : allPermissions) {
                    if (activity.checkSelfPermission(permission) != PackageManager.PERMISSION_GRANTED) {
                        granted = false;
                        break;
                    }
                }
            }
            if (granted) {
                dismissWithResult(Activity.RESULT_OK);
            } else {
                // Re-shows the dialog 50 ms later, posted on the fragment's view.
                getView().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        PermissionFragment.this.showPermissionDialog();
                    }
                }, 50);
            }
            // Cleared so that a later resume without a settings visit does not recheck.
            this.resumeRequested = false;
        }
    }
}
