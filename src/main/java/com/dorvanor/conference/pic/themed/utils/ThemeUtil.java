/*
 * Reads the event's primary and accent colours from shared preferences as colour strings, falling
 * back to the app's colour resources, and applies them to navigation drawers, toolbars, menus and
 * text. Callers get an instance through getInstance and pass it to the static helpers, which use
 * it only to read the two colours. updateDrawerUI rebuilds the drawer menu from a list of
 * FeaturesObject entries, with Info always first. Everything that tints an icon goes through
 * tintDrawableColor, and text is recoloured through changeCharSequenceColor. An invalid stored
 * colour string makes Color.parseColor throw IllegalArgumentException, which several helpers catch
 * and log.
 */
package com.dorvanor.conference.pic.themed.utils;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.support.annotation.ColorInt;
import android.support.annotation.DrawableRes;
import android.support.annotation.NonNull;
import android.support.design.widget.NavigationView;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.content.ContextCompat;
import android.support.v4.graphics.drawable.DrawableCompat;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.dorvanor.conference.pic.R;
import com.dorvanor.conference.pic.helpers.ConstantsHelper;
import com.dorvanor.conference.pic.models.FeaturesObject;

import java.util.ArrayList;
import java.util.List;

public class ThemeUtil {

    private static final String TAG = "ThemeUtil";

    /**
     * Holds the application context, set in the constructor, so an instance never keeps an
     * Activity alive.
     */
    private Context mContext;

    /**
     * Preference keys under which the colour strings are stored; the getters parse these values
     * with Color.parseColor.
     */
    public static final String PREFS_EVENT_PRIMARY_COLOR = "event_primary_color";
    public static final String PREFS_EVENT_ACCENT_COLOR = "event_accent_color";

    /**
     * Feature titles that updateDrawerUI matches against FeaturesObject titles. The switch there
     * compares them case-sensitively, so a title that differs only in case gets no icon.
     */
    public static final String DRAWER_SPEAKERS = "Speakers";
    public static final String DRAWER_GAME_MECHANICS = "Game Mechanics";
    public static final String DRAWER_EXHIBITORS = "Exhibitors";
    public static final String DRAWER_PARTNERS = "Partners";
    public static final String DRAWER_SOCIAL_FEED = "Social Feed";
    public static final String DRAWER_NETWORKING = "Networking";
    public static final String DRAWER_FEEDBACK_FORM = "Feedback Form";
    public static final String DRAWER_NEWS_FEED = "News Feed";
    public static final String DRAWER_FAQ = "FAQs";
    public static final String DRAWER_DOCUMENTS = "Documents";
    public static final String DRAWER_INFO = "Info";
    public static final String DRAWER_MY_AGENDA = "My Agenda";
    public static final String DRAWER_CAMERA = "Camera Filters";
    public static final String DRAWER_SPONSORS = "Sponsors";
    public static final String DRAWER_PARTY = "Party";
    public static final String DRAWER_TRADE_X = "Trade X";
    public static final String DRAWER_SCHEDULE = "Schedule";
    public static final String DRAWER_POLL = "Poll";

    /**
     * Bottom-bar titles; each has the same text as the drawer constant of the same name.
     */
    public static final String BOTTOMBAR_MY_AGENDA = "My Agenda";
    public static final String BOTTOMBAR_NEWS_FEED = "News Feed";
    public static final String BOTTOMBAR_INFO = "Info";
    public static final String BOTTOMBAR_SCHEDULE = "Schedule";

    // Drawer menu group id
    private static final int DRAWER_GROUP_ID = 1;

    // Private constructor
    private ThemeUtil(Context ctx) {
        this.mContext = ctx.getApplicationContext();
    }

    /**
     * Returns a new instance on every call rather than a shared one; creating one is cheap because
     * it only keeps the application context.
     */
    public static ThemeUtil getInstance(Context context) {
        return new ThemeUtil(context);
    }

    // Retrieves previously set primary color from preferences
    // into an int form.
    public int getPrefsEventPrimaryColor() {
        // An empty string is the default for a missing key, and it selects the resource colour
        // below.
        String primaryColor = ConstantsHelper.getPreference(mContext).getString(PREFS_EVENT_PRIMARY_COLOR, "");
        if (!primaryColor.isEmpty()) {
            // Throws IllegalArgumentException for a string Color.parseColor cannot read, such as
            // one without a leading '#'; callers that catch this skip tinting.
            return Color.parseColor(primaryColor);
        } else {
            return ContextCompat.getColor(mContext, R.color.colorPrimary);
        }
    }

    // Sets event primary color by setting preferences
    public static void setPrefsEventPrimaryColor(Context ctx, String primaryColor) {
        Log.d(TAG, "Setting primary color to: " + primaryColor);
        // commit() writes synchronously, so a getter called right after this sees the new value.
        ConstantsHelper.getPreference(ctx).edit().putString(PREFS_EVENT_PRIMARY_COLOR, primaryColor).commit();
    }

    // Retrieves previously set accent color from preferences
    // into an int form.
    public int getPrefsEventAccentColor() {
        String accentColor = ConstantsHelper.getPreference(mContext).getString(PREFS_EVENT_ACCENT_COLOR, "");
        if (!accentColor.isEmpty()) {
            // Same parsing and failure behaviour as the primary colour getter.
            return Color.parseColor(accentColor);
        } else {
            return ContextCompat.getColor(mContext, R.color.colorAccent);
        }
    }

    // Sets event accent color by setting preferences
    public static void setPrefsEventAccentColor(Context ctx, String accentColor) {
        Log.d(TAG, "Setting accent color to: " + accentColor);
        ConstantsHelper.getPreference(ctx).edit().putString(PREFS_EVENT_ACCENT_COLOR, accentColor).commit();
    }

    /**
     * Rebuilds the drawer from scratch on every call: it clears the menu, adds Info, then adds one
     * item for each feature that has a known icon. Both colours are read without a try, so an
     * invalid stored colour string makes this method throw.
     */
    public static void updateDrawerUI(ThemeUtil instance, Context context,
                                      NavigationView navigationView, List<FeaturesObject> featuresObjects) {

        // Retrieve the drawer menu and set each item checkable
        // before clearing it
        Menu menu = navigationView.getMenu();
        List<MenuItem> nonInfoDrawerItems = new ArrayList<>();
        for (int i = 0; i < menu.size(); i++) {
            MenuItem item = menu.getItem(i);
            item.setCheckable(true);
            nonInfoDrawerItems.add(item);
        }
        // Clearing here means items from an earlier call never pile up with the new ones.
        menu.clear();

        // ColorStateList uses the first state set that matches, so a checked item gets the primary
        // colour and an unchecked enabled item gets the accent colour.
        int[][] states = new int[][] {
                new int[] {android.R.attr.state_checked},
                new int[] {android.R.attr.state_enabled},
        };

        int primaryColor = instance.getPrefsEventPrimaryColor();
        int accentColor = instance.getPrefsEventAccentColor();

        int[] colors = new int []{
                primaryColor,
                accentColor
        };

        // create a color state list from state and color int arrays
        ColorStateList colorStateList = new ColorStateList(states, colors);
        navigationView.setItemTextColor(colorStateList);
        navigationView.setItemIconTintList(colorStateList);

        // Item id for features; it goes up once for each feature that reaches the end of the loop,
        // including those with no icon.
        int id = 0;

        // We do this to bring Info to the top of the drawer
        Drawable d = ContextCompat.getDrawable(context, R.drawable.tab_info);
        ThemeUtil.tintDrawableColor(d, primaryColor);
        // Info's id is featuresObjects.size(), which lies above every feature id. With 5 features,
        // Info gets id 5 and features get ids 0 to 4. Order 0 puts it ahead of any feature whose
        // order is above 0.
        MenuItem infoMenuItem = menu.add(DRAWER_GROUP_ID, featuresObjects.size(), 0, ThemeUtil.DRAWER_INFO);
        Log.d(TAG, "Menu item Info id is "+ infoMenuItem.getItemId());
        infoMenuItem.setIcon(d);

        // Go thru all activated drawer pages
        for (FeaturesObject feature : featuresObjects) {

            // Partners entries are dropped here, whatever their case. The continue also skips
            // id++, so the features after them take the next free ids.
            if (feature.getFeatureTitle().equalsIgnoreCase(ThemeUtil.DRAWER_PARTNERS)) {
                continue;
            }

            Drawable icon = null;
            // Create icons where necessary
            switch (feature.getFeatureTitle()) {
                case ThemeUtil.DRAWER_SPEAKERS:
                    icon = ContextCompat.getDrawable(context, R.drawable.ic_speaker_active);
                    break;
                case ThemeUtil.DRAWER_MY_AGENDA:
                    icon = ContextCompat.getDrawable(context, R.drawable.ic_my_agency_active);
                    break;
                case ThemeUtil.DRAWER_EXHIBITORS:
                    icon = ContextCompat.getDrawable(context, R.drawable.ic_booths_active);
                    break;
                case ThemeUtil.DRAWER_NEWS_FEED:
                    icon = ContextCompat.getDrawable(context, R.drawable.ic_news_feed_active);
                    break;
                case ThemeUtil.DRAWER_PARTNERS:
                    icon = ContextCompat.getDrawable(context, R.drawable.ic_booths_active);
                    break;
                case ThemeUtil.DRAWER_SOCIAL_FEED:
                    icon = ContextCompat.getDrawable(context, R.drawable.ic_social_feed_active);
                    break;
                case ThemeUtil.DRAWER_NETWORKING:
                    icon = ContextCompat.getDrawable(context, R.drawable.ic_networking_active);
                    break;
                case ThemeUtil.DRAWER_TRADE_X:
                    icon = ContextCompat.getDrawable(context, R.drawable.ic_trade_x_inactive);
                    break;
                case ThemeUtil.DRAWER_FAQ:
                    icon = ContextCompat.getDrawable(context, R.drawable.tab_faqs);
                    break;
                case ThemeUtil.DRAWER_SPONSORS:
                    icon = ContextCompat.getDrawable(context, R.drawable.tab_sponsors);
                    break;
                case ThemeUtil.DRAWER_DOCUMENTS:
                    icon = ContextCompat.getDrawable(context, R.drawable.tab_downloadables);
                    break;
                case ThemeUtil.DRAWER_CAMERA:
                    icon = ContextCompat.getDrawable(context, R.drawable.tab_camera);
                    break;
                case ThemeUtil.DRAWER_GAME_MECHANICS:
                    icon = ContextCompat.getDrawable(context, R.drawable.ic_game_mechanics_active);
                    break;
                case ThemeUtil.DRAWER_SCHEDULE:
                    icon = ContextCompat.getDrawable(context, R.drawable.tab_schedule);
                    break;
                case ThemeUtil.DRAWER_PARTY:
                    icon = ContextCompat.getDrawable(context, R.drawable.ic_booths_active);
                    break;
                case ThemeUtil.DRAWER_FEEDBACK_FORM:
                    icon = ContextCompat.getDrawable(context, R.drawable.ic_faqs);
                    break;
                case ThemeUtil.DRAWER_POLL:
                    icon = ContextCompat.getDrawable(context, R.drawable.tab_poll);
                    break;
            }

            if (icon != null) {
                ThemeUtil.tintDrawableColor(icon, primaryColor);
                // A feature with no order is sent near the end. With 6 features it gets order 5.
                if (feature.getOrder() == null) {
                    Log.d(TAG, "Features object order is null");
                    feature.setOrder(featuresObjects.size() - 1L);
                }

                MenuItem menuItem;
                if (feature.getFeatureTitle().equalsIgnoreCase(ThemeUtil.DRAWER_EXHIBITORS)) {
                    menuItem = menu.add(DRAWER_GROUP_ID, id, feature.getOrder().intValue(), feature.getFeatureTitle());
                } else if (feature.getFeatureTitle().equalsIgnoreCase(ThemeUtil.DRAWER_CAMERA)) {
                    // Camera and Feedback Form show different text in the drawer than their
                    // feature titles.
                    menuItem = menu.add(DRAWER_GROUP_ID, id, feature.getOrder().intValue(), "Camera");
                } else if (feature.getFeatureTitle().equalsIgnoreCase(ThemeUtil.DRAWER_FEEDBACK_FORM)) {
                    menuItem = menu.add(DRAWER_GROUP_ID, id, feature.getOrder().intValue(), "Evaluation Form");
                } else {
                    menuItem = menu.add(DRAWER_GROUP_ID, id, feature.getOrder().intValue(), feature.getFeatureTitle());
                }
                menuItem.setCheckable(true);
                menuItem.setIcon(icon);
            } else {
                // Features whose title has no switch case get no menu item, but they still use up
                // an id below.
                Log.w(TAG, "Feature isn't from drawer: " + feature.getFeatureTitle());
            }

            id++;
        }

        // Exclusive checking: checking one drawer item unchecks the others in the group.
        menu.setGroupCheckable(DRAWER_GROUP_ID, true, true);
        navigationView.invalidate();
    }

    /**
     * Makes its own instance, so callers need only a Context.
     */
    public static void tintToolbarNavigationIcon(Context context, Toolbar toolbar) {
        ThemeUtil instance = ThemeUtil.getInstance(context);
        try {
            // The colour is parsed before the null-icon check, so an invalid stored colour is
            // logged even when the toolbar has no navigation icon.
            int eventPrimaryColor = instance.getPrefsEventPrimaryColor();
            if (toolbar.getNavigationIcon() == null) {
                return;
            }

            tintDrawableColor(toolbar.getNavigationIcon(), eventPrimaryColor);
        }
        catch (IllegalArgumentException e) {
            Log.e(TAG, "Unknown color for toolbar navigation icon");
        }
    }

    /**
     * Tints the navigation icon and the menu icons. Once a menu item without an icon is found,
     * that item and every item after it get a button action view with the item's title, coloured
     * with the primary colour. activity must be an AppCompatActivity, because the button's click
     * handler casts it.
     */
    public static void tintActivityToolbarMenu(Activity activity, ThemeUtil instance, @NonNull Toolbar toolbar) {
        final Menu menu = toolbar.getMenu();
        int eventPrimaryColor;
        try {
            eventPrimaryColor = instance.getPrefsEventPrimaryColor();
        } catch (IllegalArgumentException e) {
            Log.e(TAG, "Unknown color code for toolbar menu", e);
            return;
        }
        try {
            // A null navigation icon fails inside tintDrawableColor when mutate() is called; the
            // catch lets the menu items still be tinted.
            tintDrawableColor(toolbar.getNavigationIcon(), eventPrimaryColor);
        } catch (NullPointerException e) {
            Log.e(TAG, "Error changing color of navigation icon");
        }
        Log.d(TAG, "Toolbar menu size: " + menu.size());
        // Once an item without icon is found, it stays set for the following items
        boolean iconNull = false;
        for (int i = 0; i < menu.size(); i++) {
            try {
                // Looks the item up again by its own id; this is the item whose action view and
                // click handler are set below.
                final MenuItem currentMenuItem = menu.findItem(menu.getItem(i).getItemId());
                if (currentMenuItem.getIcon() != null) {
                    tintDrawableColor(currentMenuItem.getIcon(), eventPrimaryColor);
                } else {
                    Log.w(TAG, "Icon for menu item " + i + " is null");
                    iconNull = true;
                }
                if (iconNull) {
                    if (currentMenuItem.getTitle() != null) {
                        currentMenuItem.setActionView(R.layout.menu_title_action_template);
                        Button btnAction = (Button) currentMenuItem.getActionView().findViewById(R.id.button_action);
                        btnAction.setText(currentMenuItem.getTitle());
                        btnAction.setTextColor(eventPrimaryColor);

                        // An action view replaces the item's normal click handling, so the button
                        // passes the click on: first to each visible fragment, then to the
                        // activity, both with the same MenuItem.
                        btnAction.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                FragmentManager fm = ((AppCompatActivity) activity).getSupportFragmentManager();
                                if (fm != null) {
                                    List<Fragment> fragments = fm.getFragments();
                                    for (Fragment fragment : fragments) {
                                        if (fragment.isVisible()) {
                                            fragment.onOptionsItemSelected(currentMenuItem);
                                        }
                                    }
                                }
                                activity.onOptionsItemSelected(currentMenuItem);
                            }
                        });
                    }
                }
            } catch (IllegalArgumentException e) {
                Log.e(TAG, "Unknown color code for item " + i + " of toolbar menu", e);
            }
        }
    }

    /**
     * Same tinting as the activity version, but an item with no icon has its title recoloured with
     * a span instead of getting a button. Only items that lack an icon themselves are affected;
     * nothing carries over to later items.
     */
    public static void tintFragmentToolbarMenu(ThemeUtil instance, @NonNull Menu menu) {
        int eventPrimaryColor;
        try {
            eventPrimaryColor = instance.getPrefsEventPrimaryColor();
        } catch (IllegalArgumentException e) {
            Log.e(TAG, "Unknown color code for toolbar menu", e);
            return;
        }

        for (int i = 0; i < menu.size(); i++) {
            try {
                final MenuItem currentMenuItem = menu.getItem(i);
                if (currentMenuItem.getIcon() != null) {
                    tintDrawableColor(currentMenuItem.getIcon(), eventPrimaryColor);
                } else {
                    Log.w(TAG, "Icon for menu item " + i + " is null");
                }
                if (currentMenuItem.getIcon() == null) {
                    if (currentMenuItem.getTitle() != null) {
                        currentMenuItem.setTitle(ThemeUtil.changeCharSequenceColor(currentMenuItem.getTitle(), eventPrimaryColor));
                    }
                }
            } catch (IllegalArgumentException e) {
                Log.e(TAG, "Unknown color code for item " + i + " of toolbar menu", e);
            }
        }
    }

    /**
     * Parses the colour without a try, so an invalid stored colour string throws out of this
     * method.
     */
    public static void changeTextViewColor(ThemeUtil instance, @NonNull TextView textViewTitle) {
        int eventPrimaryColor = instance.getPrefsEventPrimaryColor();

        final CharSequence textViewCharSequence = textViewTitle.getText();
        textViewTitle.setText(ThemeUtil.changeCharSequenceColor(textViewCharSequence, eventPrimaryColor));
    }

    /**
     * Takes an int colour despite the parameter's name. The span covers the whole text, so an
     * empty sequence just gets an empty span.
     */
    public static CharSequence changeCharSequenceColor(@NonNull CharSequence textViewCharSequence, int hexColor) {
        SpannableString result;

        result = new SpannableString(textViewCharSequence);
        result.setSpan(new ForegroundColorSpan(hexColor), 0, result.length(), 0);
        // subSequence over the full length returns a SpannableString that keeps the span just set.
        return result.subSequence(0, result.length());
    }

    public static void tintDrawableColor(@NonNull Drawable icon, @ColorInt int hexColor) throws IllegalArgumentException {
        // mutate() gives this drawable its own state, so the tint does not spread to other
        // drawables loaded from the same resource. The caller's reference is the one that ends up
        // tinted, because the wrapped value stays local. A null icon throws NullPointerException
        // here, and tintActivityToolbarMenu catches that.
        icon = DrawableCompat.wrap(icon.mutate());
        DrawableCompat.setTint(icon, hexColor);
    }

    @SuppressLint("ResourceAsColor")
    public static void tintTextViewDrawableLeft(@NonNull Context context, @NonNull TextView textView, @DrawableRes int drawableId, @ColorInt int hexColor) {
        Drawable drawable = ContextCompat.getDrawable(context, drawableId);
        if (drawable != null) {
            tintDrawableColor(drawable, hexColor);
            // setCompoundDrawablesRelativeWithIntrinsicBounds exists from API 17, which is what >
            // 16 tests. It puts the drawable at the start edge, which is the right side in
            // right-to-left layouts. Older versions always use the left edge.
            if (Build.VERSION.SDK_INT > 16) {
                textView.setCompoundDrawablesRelativeWithIntrinsicBounds(drawable, null, null, null);
            } else {
                textView.setCompoundDrawablesWithIntrinsicBounds(drawable, null, null, null);
            }
        } else {
            Log.w(TAG, "Drawable retrieved is null");
        }
    }
}
