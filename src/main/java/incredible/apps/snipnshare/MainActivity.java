package incredible.apps.snipnshare;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.RadioGroup;

import incredible.apps.snipnshare.multiprocess.MultiProcessPreferenceManager;
import incredible.apps.snipnshare.multiprocess.MultiProcessSharedPreferences;
import incredible.apps.snipnshare.service.SnippingShortcutService;

/**
 * Settings screen: the shortcut type (0 floating button, 1 notification, 2 both), whether the
 * button stays where it is dropped, and the theme. Every choice is saved through the multi-process
 * preferences, which the shortcut service and the floating button read.
 */
public class MainActivity extends Activity {
    /**
     * The radio buttons in the order of the stored shortcut type.
     */
    private static final int[] SHORTCUT_TYPES = {R.id.shortcut_floating, R.id.shortcut_notification, R.id.shortcut_both};

    private MultiProcessSharedPreferences preferences;
    private AppRater mAppRater;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (SnipperApp.isLight) {
            setTheme(R.style.AppTheme_Light);
        }
        setContentView(R.layout.activity_main);
        preferences = MultiProcessPreferenceManager.getDefaultSharedPreferences(this);

        RadioGroup shortcutType = findViewById(R.id.shortcut_type);
        shortcutType.check(SHORTCUT_TYPES[preferences.getInt("shortcut_type", 0)]);
        shortcutType.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                for (int type = 0; type < SHORTCUT_TYPES.length; type++) {
                    if (SHORTCUT_TYPES[type] == checkedId) {
                        preferences.edit().putInt("shortcut_type", type).apply();
                        startShortcutService();
                    }
                }
            }
        });

        CompoundButton floatScreen = findViewById(R.id.float_screen);
        floatScreen.setChecked(preferences.getBoolean("float_screen", false));
        floatScreen.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                preferences.edit().putBoolean("float_screen", isChecked).apply();
                // The floating button re-applies its position rule.
                sendBroadcast(new Intent("incredible.apps.snipnshare.ACTION_FLOATING_TOGGLE").setPackage(getPackageName()));
            }
        });

        CompoundButton lightTheme = findViewById(R.id.light_theme);
        lightTheme.setChecked(SnipperApp.isLight);
        lightTheme.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                preferences.edit().putBoolean("light_theme", isChecked).apply();
                SnipperApp.isLight = isChecked;
                recreate();
            }
        });

        findViewById(R.id.btn_snaps).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                startActivity(new Intent(MainActivity.this, SnapListActivity.class));
            }
        });

        // The permission notification of the shortcut service opens this screen with
        // "ask_permission"; without the permission no shortcut can show.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M
                && (getIntent().hasExtra("ask_permission") || !Settings.canDrawOverlays(this))) {
            startActivity(new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, Uri.parse("package:" + getPackageName())));
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            // The shortcut notification needs this permission from Android 13 on.
            requestPermissions(new String[]{Manifest.permission.POST_NOTIFICATIONS}, 1);
        }
        mAppRater = new AppRater(this);
        mAppRater.shouldShowRate();
    }

    /**
     * Runs again on the return from the permission screen, so a permission just given takes
     * effect.
     */
    @Override
    protected void onStart() {
        super.onStart();
        startShortcutService();
    }

    private void startShortcutService() {
        SnippingShortcutService.startShortcutService(this, SnippingShortcutService.getAction(preferences.getInt("shortcut_type", 0)));
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_settings, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.action_rate) {
            mAppRater.showAlert();
            return true;
        } else if (item.getItemId() == R.id.action_pro) {
            mAppRater.showPro();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
