/*
 * An activity with four text buttons and four matching menu items that act on a bound
 * ProjectService: open preferences, flip to the previous page, reload the GUI, or flip to the
 * current project's start page. The service is bound in onStart and dropped in onStop, so each
 * action that needs it checks for null and does nothing while unbound. Reloading copies the launch
 * intent and passes it through prepareIntent, which gives it the GUI type, a settings Bundle read
 * from shared preferences plus overrides, and a fallback URI, before the service receives it.
 * Touch events reach both the views and the current project's gesture manager.
 */
package com.braririx.droidviewer;

import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.os.IBinder;
import android.support.v7.app.AppCompatActivity;
import android.util.Pair;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import com.braririx.iviewercore.DebugUtils;
import com.braririx.iviewercore.ProjectService;
import com.braririx.iviewercore.element.Project;
import com.braririx.iviewercore.gesture.GestureManager;
import com.braririx.iviewercore.notification.NotificationCenter;
import com.braririx.iviewercore.prefs.ViewerPrefsActivity;
import com.braririx.iviewercore.util.PooledMap;
import com.braririx.iviewercore.util.Strings;
import com.russound.myrussound.R;

import java.util.Map;

public class SecondAppIcon extends AppCompatActivity implements View.OnClickListener {
    /**
     * The buttons are found in onCreate; the menu items are created in onCreateOptionsMenu and
     * recognised in onOptionsItemSelected by reference, since they carry no ids.
     */
    TextView guiSettingButton;
    MenuItem pageStartItem;
    MenuItem previousItem;
    TextView previousPageButton;
    /**
     * Set by the service connection and cleared on disconnect or in onStop; while null, reload and
     * start-page actions do nothing.
     */
    private ProjectService projectService;
    MenuItem reloadItem;
    TextView reloadButton;
    MenuItem settingsItem;
    TextView startPageButton;

    /**
     * Changes the given intent in place. Settings are layered in order: stored preferences, then
     * the reload override flags, then the inject script, then guiSettings entries, so a later
     * layer overwrites a key set by an earlier one.
     */
    private void prepareIntent(Intent intent, boolean reloadGuiOverride, PooledMap guiSettings) {
        String scheme = intent.getScheme();
        Uri uri = intent.getData();
        String appLaunchScheme = getString(R.string.app_launch_scheme);
        // Logging happens only when the intent has both a scheme and data, the scheme matches
        // app_launch_scheme ignoring case, and DEBUG is on.
        if (!(scheme == null || uri == null)) {
            if (scheme.equalsIgnoreCase(appLaunchScheme) && DebugUtils.DEBUG) {
                DebugUtils.logger.info(0, "PreprocessIntent: scheme=%s uri=%s", scheme, Strings.describe(uri));
            }
        }
        // An intent without a type is treated as a GUI intent, so the type check below passes for
        // it; the existing data, even null, is kept.
        if (intent.getType() == null) {
            intent.setDataAndType(intent.getData(), "vnd.braririx/gui");
        }
        if (intent.getType().equals("vnd.braririx/gui")) {
            Bundle guiSettingsBundle = buildGuiBundle();
            // The override sets forceLoad on the intent and turns on both reload flags, whatever
            // the stored preferences said.
            if (reloadGuiOverride) {
                intent.putExtra("forceLoad", true);
                guiSettingsBundle.putBoolean("reloadGUI", true);
                guiSettingsBundle.putBoolean("reloadAssets", true);
            }
            // getInjectScript returns null here, so these keys are only written when a subclass
            // supplies a script.
            Pair<Integer, String> resourceScript = getInjectScript();
            if (resourceScript != null) {
                guiSettingsBundle.putInt("injectScriptResource", resourceScript.first.intValue());
                guiSettingsBundle.putString("injectScriptName", resourceScript.second);
            }
            if (guiSettings != null) {
                for (Map.Entry<String, Object> entry : guiSettings.entrySet()) {
                    String keyName = entry.getKey();
                    Object value = entry.getValue();
                    if (value instanceof String) {
                        guiSettingsBundle.putString(keyName, (String) value);
                    } else if (value instanceof Boolean) {
                        guiSettingsBundle.putBoolean(keyName, ((Boolean) value).booleanValue());
                    } else {
                        // Any value that is not a String or Boolean must be an Integer; another
                        // type fails this cast, and a null value fails on unboxing.
                        guiSettingsBundle.putInt(keyName, ((Integer) value).intValue());
                    }
                }
            }
            // Only an intent without data gets a URI: gui_url (from preferences, or replaced by
            // guiSettings) is used when non-empty, otherwise the bundled default GUI; any
            // exception while parsing also falls back to the default.
            if (intent.getData() == null) {
                String GuiUrl = guiSettingsBundle.getString("gui_url");
                System.out.println("SecondAppIcon::GuiUrl::" + GuiUrl);
                if (GuiUrl == null || GuiUrl.isEmpty()) {
                    System.out.println("SecondAppIcon::GuiUrl setdatas::");
                    intent.setData(defaultGuiUri());
                } else {
                    System.out.println("SecondAppIcon::GuiUrl else::");
                    try {
                        intent.setData(Uri.parse(GuiUrl));
                    } catch (Exception e) {
                        if (DebugUtils.DEBUG) {
                            DebugUtils.logger.logException(e);
                        }
                        intent.setData(defaultGuiUri());
                    }
                }
            }
            // An existing guiSettings extra is kept as it is and the freshly built bundle is
            // dropped; in that case only forceLoad and the remoteDebugging override reach the
            // intent. addedAtLaunch is written only when no guiSettings map was passed.
            if (!intent.hasExtra("guiSettings")) {
                if (guiSettings == null) {
                    guiSettingsBundle.putBoolean("addedAtLaunch", true);
                }
                if (!allowsRemoteDebugging()) {
                    guiSettingsBundle.putBoolean("remoteDebugging", false);
                }
                intent.putExtra("guiSettings", guiSettingsBundle);
            } else if (!allowsRemoteDebugging()) {
                Bundle existingGuiSettings = intent.getBundleExtra("guiSettings");
                if (existingGuiSettings != null) {
                    existingGuiSettings.putBoolean("remoteDebugging", false);
                }
            }
        }
    }

    /**
     * Builds a res: URI from the integer id of the raw default_gui resource.
     */
    protected Uri defaultGuiUri() {
        return Uri.parse("res:" + Integer.toString(R.raw.default_gui));
    }

    /**
     * Takes a snapshot of 14 viewer settings from the private preferences file that the
     * SettingActivity fragments write. Numeric settings are stored as strings and turned into ints
     * with Strings.toInt, with "0" as the default; booleans default to false and text to empty.
     */
    protected Bundle buildGuiBundle() {
        Bundle bundle = new Bundle(16);
        SharedPreferences prefs = getSharedPreferences("com.braririx.droidviewer.prefs", 0);
        bundle.putString("gui_password", prefs.getString("gui_password", ""));
        bundle.putString("gui_url", prefs.getString("gui_url", ""));
        bundle.putBoolean("discard_caches", prefs.getBoolean("discard_caches", false));
        bundle.putBoolean("reloadGUI", prefs.getBoolean("reloadGUI", false));
        bundle.putBoolean("reloadAssets", prefs.getBoolean("reloadAssets", false));
        bundle.putBoolean("rememberLastPage", prefs.getBoolean("rememberLastPage", false));
        bundle.putBoolean("preload", prefs.getBoolean("preload", false));
        bundle.putBoolean("showCacheLoad", prefs.getBoolean("showCacheLoad", false));
        bundle.putBoolean("buttonPressSound", prefs.getBoolean("buttonPressSound", false));
        bundle.putInt("autolockTimeout", Strings.toInt(prefs.getString("autolockTimeout", "0")));
        bundle.putBoolean("allowBackgroundNetworking", prefs.getBoolean("allowBackgroundNetworking", false));
        bundle.putInt("backgroundNetworkingTimeout", Strings.toInt(prefs.getString("backgroundNetworkingTimeout", "0")));
        bundle.putBoolean("remoteDebugging", prefs.getBoolean("remoteDebugging", false));
        bundle.putInt("remoteDebuggingPort", Strings.toInt(prefs.getString("remoteDebuggingPort", "0")));
        return bundle;
    }

    protected Intent prefsIntent() {
        Intent intent = new Intent(this, ViewerPrefsActivity.class);
        return intent;
    }

    /**
     * Hook for subclasses; when it returns false, prepareIntent forces remoteDebugging off in both
     * a new and an existing guiSettings bundle.
     */
    public boolean allowsRemoteDebugging() {
        return true;
    }

    /**
     * Hook for subclasses: a non-null pair gives a resource id and a name, stored as
     * injectScriptResource and injectScriptName.
     */
    public Pair<Integer, String> getInjectScript() {
        return null;
    }

    /**
     * With a current project, the event goes first to the views and then to the gesture manager,
     * and it counts as handled if either handles it; without a service or project, only the views
     * see it.
     */
    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        boolean dispatched = false;
        if (this.projectService != null) {
            Project project = this.projectService.getCurrentProject();
            if (project != null) {
                GestureManager gestureManager = project.getGestureManager();
                // The gesture manager is told a down is pending only while views handle it.
                if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {
                    gestureManager.setWaitingForDown(true);
                }
                // The coordinates are saved and put back after view dispatch, so the gesture
                // manager sees the location the activity received, whatever the views did to the
                // event.
                float x = event.getX();
                float y = event.getY();
                boolean handledByViews = super.dispatchTouchEvent(event);
                gestureManager.setWaitingForDown(false);
                event.setLocation(x, y);
                // The non-short-circuit | makes handleTouch run even when the views already
                // handled the event.
                dispatched = handledByViews | gestureManager.handleTouch(event);
            } else {
                dispatched = super.dispatchTouchEvent(event);
            }
        } else {
            dispatched = super.dispatchTouchEvent(event);
        }
        return dispatched;
    }

    @Override
    public void onClick(View view) {
        Intent intent;
        switch (view.getId()) {
            case R.id.txvGuiSetting:
                startActivity(prefsIntent());
                return;
            case R.id.txvPreviousPage:
                // The previous-page action needs no service; it posts flipToPage with the literal
                // target "return".
                NotificationCenter.postNotification("flipToPage", "return", null);
                return;
            case R.id.txvReloadGui:
                // The copy leaves getIntent() unchanged; the map carries reloadGUI and
                // reloadAssets with TRUE, and forceLoad is set here as well as inside
                // prepareIntent.
                if (this.projectService != null) {
                    intent = new Intent(getIntent());
                    prepareIntent(intent, true, PooledMap.ofPairs(Boolean.TRUE, "reloadGUI", Boolean.TRUE, "reloadAssets"));
                    intent.putExtra("forceLoad", true);
                    this.projectService.dispatchIntent(intent);
                    return;
                }
                return;
            case R.id.txvStartPage:
                // Flipping to the start page needs both a bound service and a current project; if
                // either is missing the click does nothing.
                if (this.projectService != null) {
                    Project currentProject = this.projectService.getCurrentProject();
                    if (currentProject != null) {
                        NotificationCenter.postNotification("flipToPage", currentProject.getStartPage(), null);
                        return;
                    }
                    return;
                }
                return;
            default:
                return;
        }
    }

    /**
     * Reached only through the binding made in onStart; it stores the service taken from the local
     * binder, or clears it when the connection is lost.
     */
    private final ServiceConnection connection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            projectService = ((ProjectService.LocalBinder) binder).getService();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            projectService = null;
        }
    };

    @Override
    protected void onStart() {
        super.onStart();
        // Flag 0 omits BIND_AUTO_CREATE, so the connection is only made once ProjectService has
        // been created by some other means.
        bindService(new Intent(this, ProjectService.class), connection, 0);
    }

    @Override
    protected void onStop() {
        // The field is cleared here because an explicit unbind does not call
        // onServiceDisconnected; unbinding happens before super.onStop.
        unbindService(connection);
        projectService = null;
        super.onStop();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Items are added without ids or intents, so onOptionsItemSelected tells them apart by
        // comparing references with these fields.
        settingsItem = menu.add(R.string.settings_menu_item);
        reloadItem = menu.add(R.string.reload_gui_menu_item);
        previousItem = menu.add(R.string.previous_page_menu_item);
        pageStartItem = menu.add(R.string.start_page_menu_item);
        return true;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.second_app_icon);
        guiSettingButton = (TextView) findViewById(R.id.txvGuiSetting);
        reloadButton = (TextView) findViewById(R.id.txvReloadGui);
        previousPageButton = (TextView) findViewById(R.id.txvPreviousPage);
        startPageButton = (TextView) findViewById(R.id.txvStartPage);
        // All four buttons share this activity as their listener, and onClick dispatches on the
        // view id.
        guiSettingButton.setOnClickListener(this);
        reloadButton.setOnClickListener(this);
        startPageButton.setOnClickListener(this);
        previousPageButton.setOnClickListener(this);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        Intent intent;
        // Items that carry their own intent are left to the superclass. Only a reload with a bound
        // service returns true directly; every other path, handled or not, falls through to
        // super.onOptionsItemSelected.
        if (item == null) {
            return false;
        }
        if (item.getIntent() == null) {
            if (item == this.settingsItem) {
                startActivity(prefsIntent());
            } else if (item == this.reloadItem) {
                if (this.projectService != null) {
                    intent = new Intent(getIntent());
                    prepareIntent(intent, true, PooledMap.ofPairs(Boolean.TRUE, "reloadGUI", Boolean.TRUE, "reloadAssets"));
                    intent.putExtra("forceLoad", true);
                    this.projectService.dispatchIntent(intent);
                    return true;
                }
            } else if (item == this.previousItem) {
            	NotificationCenter.postNotification("flipToPage", "return", null);
            } else if (item == this.pageStartItem && this.projectService != null) {
                Project currentProject = this.projectService.getCurrentProject();
                if (currentProject != null) {
                	NotificationCenter.postNotification("flipToPage", currentProject.getStartPage(), null);
                }
            }
        }
        return super.onOptionsItemSelected(item);
    }
}
