/*
 * Shows one installed app as a settings-style row: the app icon, its label and a checkbox. The row
 * is built from the shared preference layout, and any app can be shown in it through setApp.
 * Ticking the box writes straight into the shown App's enabled flag. Reading that flag back later
 * is left to the caller.
 */
package de.melvanex.whoscalling.preferences;

import android.content.Context;
import android.content.pm.PackageManager;
import android.content.pm.PackageManager.NameNotFoundException;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import de.melvanex.whoscalling.R;
import de.melvanex.whoscalling.activity.ActivityApps.App;

public class AppItem extends LinearLayout {
    
    public interface OnAppItemChangedListener {
        public void onChanged(AppItem item, boolean checked);
    }
    
    private ImageView           icon;
    private TextView            title;
    private TextView            summary;
    private CheckBox            checkBox;
    private App                 app;
    private final PackageManager pm;
    
    public AppItem(final Context context, App app) {
        super(context);
        
        LayoutInflater inflater =
                (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // The preference layout is inflated into this LinearLayout itself, which is why the
        // findViewById calls below can resolve the framework ids from it.
        inflater.inflate(R.layout.preference, this);
        
        icon = findViewById(android.R.id.icon);
        title = findViewById(android.R.id.title);
        summary = findViewById(android.R.id.summary);
        // App rows have no second line, so the summary stays hidden for good.
        summary.setVisibility(View.GONE);
        
        LinearLayout widget = findViewById(android.R.id.widget_frame);
        // The checkbox is created in code and placed in the widget frame, the slot the layout
        // keeps for a trailing control.
        checkBox = new CheckBox(context);
        widget.addView(checkBox);
        
        pm = context.getPackageManager();
        
        setApp(app);
    }
    
    public void setApp(App app) {
        this.app = app;
        // The generic icon is the fallback, and it is kept when the package cannot be found, for
        // example if the app was uninstalled after the list was built.
        Drawable appIcon = getResources().getDrawable(R.drawable.sym_def_app_icon);
        try {
            appIcon = pm.getApplicationIcon(app.appInfo.packageName);
        } catch (NameNotFoundException e) {
            e.printStackTrace();
        }
        icon.setImageDrawable(appIcon);
        title.setText(pm.getApplicationLabel(app.appInfo));
        checkBox.setChecked(app.enabled);
        // Each call swaps in a fresh listener. The listener goes through getApp(), so a toggle
        // always lands on the App currently bound to this row.
        checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                getApp().enabled = isChecked;
            }
        });
    }
    
    public App getApp() {
        return app;
    }
}
