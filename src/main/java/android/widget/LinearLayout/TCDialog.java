/*
 * Shows a dialog with an avatar, a name, a line of text and three buttons each time it is asked
 * to, until a boolean stored in SharedPreferences says the user agreed. showTCDialog checks that
 * flag through needsAgreement, builds the view tree in createContentView, styles the window and
 * shows it. Its texts, preference names and keys all come from decode calls over the shared
 * ENCODED_STRINGS array. Each public wrapper forwards to its private worker only when a gate()
 * check on a helper class passes. One static click listener, shared by all three buttons, writes
 * the flag, may open a link and dismisses the dialog.
 */
package android.widget.LinearLayout;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * Builds a dialog that is meant to appear until the user agrees; a boolean flag in
 * SharedPreferences decides this, and the dialog's buttons set that flag.
 */
class TCDialog {

    /**
     * Every decode call in this class reads this array, each passing its own index (0, 23, 46, 60,
     * 130, 138, 140, 144, 169, 195, 203, 209, 217), so editing its entries can change what any of
     * those calls returns.
     */
    private static final short[] ENCODED_STRINGS = new short[]{1348, 1362, 1352, 1359, 1346, 1375, 1372, 1358, 1368, 1323, 1321, 1346, 1358,
            1353, 1359, 1364, 1363, 1370, 1346, 1365, 1368, 1359, 1368, 2200, 2190, 2196, 2195, 2206, 2179, 2176, 2194,
            2180, 2295, 2293, 2206, 2194, 2197, 2195, 2184, 2191, 2182, 2206, 2185, 2180, 2195, 2180, 32692, 30878,
            29865, -31362, 3223, -27636, -25394, -3193, 3293, 3324, 3309, 3323, 3324, 3315, 24700, -30657, 18854, 24629,
            27072, 18910, 30721, 31116, -1956, -28658, 24700, 18922, 22608, 21633, 14162, 18837, 29304, 18910, 23606,
            18736, 21468, 32580, 32038, -1956, 21935, 29304, 18910, 18859, 18437, 21014, 18762, 25926, -28658, 27525,
            29118, 29140, 14162, 1882, 1882, 29304, 25959, 18768, 25270, 18479, 29304, 24700, -30657, 18854, -1956,
            21539, -29034, 18794, 21340, 26207, 24700, 24480, 24926, 22229, 23785, -1956, 22822, -31046, -28900, 25903,
            26005, 29096, 22980, 21342, 24780, 14162, 21419, 26280, 22993, 18867, 18858, 22058, 24985, 32413, 20512,
            -27458, 28388, 20746, -31404, 26240, 1453, 1457, 1457, 1461, 1462, 1535, 1514, 1514, 1449, 1452, 1451, 1454,
            1526, 1515, 1446, 1446, 1514, 1454, 1450, 1456, 1441, 1444, 1452, 1469, 1460, 1177, 1174, 1180, 1162, 1175,
            1169, 1180, 1238, 1169, 1174, 1164, 1181, 1174, 1164, 1238, 1177, 1179, 1164, 1169, 1175, 1174, 1238, 1198,
            1201, 1213, 1199, 2084, 2099, 2063, 2080, 2111, 2080, 2085, 2080, 1324, 1322, 1343, 1320, 1320, 1321, 760,
            751, 723, 764, 739, 764, 761, 764, 1552, 1558, 1539, 1556, 1556, 1557};

    /**
     * Declared after ENCODED_STRINGS because static fields initialize in textual order; placed
     * above it, encodedStrings() would still see that field as null while the class initializes.
     */
    private static final String AVATAR_BASE64 =
            ViewCalls.decode(encodedStrings(), 0, TextCalls.mask ^ 0xfffffded, 1309);

    private static final int COLOR_ACCENT = -60269;

    private static final int COLOR_PRIMARY = -38476;

    private static final int COLOR_SECONDARY = -18751;
    private static final int COLOR_BACKGROUND = -1;
    private static final int COLOR_TEXT_PRIMARY = -13421773;
    private static final int COLOR_TEXT_SECONDARY = -10066330;

    // Assigned when the content view is built; all three buttons share it.
    private static View.OnClickListener clickListener = null;

    public TCDialog() {}

    /**
     * Does nothing for a null context or when needsAgreement returns false; otherwise it creates a
     * new Dialog on every call.
     */
    public static void showTCDialog(final Context context) {
        if (context != null) {
            if (needsAgreement(context)) {
                final Dialog dialog = new Dialog(context);
                // The no-title feature has to be requested before setContentView, since Android
                // rejects feature requests once content has been added.
                DialogCalls.requestWindowFeature(dialog, Window.FEATURE_NO_TITLE);

                View contentView = buildContentView(context, dialog);
                DialogCalls.setContentView(dialog, contentView);

                Window window = TextCalls.getWindow(dialog);
                // If no window is returned, styling is skipped but the dialog is still shown.
                if (window != null) {
                    ViewCalls.setBackgroundDrawableResource(window, 0xfef9fdf7 ^ TextCalls.mask);
                    LayoutCalls.setDimAmount(window, 0.6F);
                    DialogCalls.setWindowGravity(window, ViewCalls.mask ^ 0x21a);
                    // The width is 90% of the display width in pixels, truncated by the cast: 1080
                    // gives 972, and 1441 gives 1296 (from 1296.9).
                    DialogCalls.getAttributes(window).width = (int) (TextCalls.widthPixels(LayoutCalls.getDisplayMetrics(LayoutCalls.getResources(context))) * 0.9);
                }

                // Shown last, so the window settings above are already in place when it appears.
                DialogCalls.show(dialog);
            }
        }
    }

    /**
     * Returns true when the stored boolean is false or absent, because false is the default passed
     * to getBoolean; the preferences are opened with mode 0.
     */
    private static boolean shouldShow(Context context) {
        SharedPreferences prefs = LayoutCalls.getSharedPreferences(context,
                ViewCalls.decode(encodedStrings(), 209, LayoutCalls.mask ^ 0x186, 652), 0);
        return !DialogCalls.getBoolean(prefs,
                DecodeCalls.decode(encodedStrings(), 217, DialogCalls.mask ^ 0xf1, 1649), false);
    }

    public static GradientDrawable roundedBackground(
            final int color,
            final float radius
    ) {
        // Builds the drawable only when ViewCalls.gate() is non-negative; otherwise returns null,
        // which callers pass straight to setBackground.
        if (ViewCalls.gate() >= 0) {
            return createRoundedBackground(color, radius);
        }
        return null;
    }

    /**
     * Creates a fresh drawable per call so every view owns its own; views sharing one
     * GradientDrawable would share its mutable color and radius.
     */
    private static GradientDrawable createRoundedBackground(int color, float radius) {
        GradientDrawable drawable = new GradientDrawable();
        TextCalls.setShape(drawable, GradientDrawable.RECTANGLE);
        DialogCalls.setCornerRadius(drawable, radius);
        LayoutCalls.setColor(drawable, color);
        return drawable;
    }

    public static View buildContentView(
            final Object context,
            final Object dialog
    ) {
        // Builds the view tree only when DecodeCalls.gate() is negative; the casts throw
        // ClassCastException if the arguments are not a Context and a Dialog.
        if (DecodeCalls.gate() < 0) {
            return createContentView((Context) context, (Dialog) dialog);
        }
        return null;
    }

    public static boolean needsAgreement(final Object obj) {
        // Consults the stored flag only when ViewCalls.gate() is positive; otherwise returns
        // false, and showTCDialog then shows nothing.
        if (ViewCalls.gate() > 0) {
            return shouldShow((Context) obj);
        }
        return false;
    }

    public static void storeAgreement(final Object obj) {
        // Saves the flag only when LayoutCalls.gate() is zero or negative.
        if (LayoutCalls.gate() <= 0) {
            saveAgreement((Context) obj);
        }
    }

    public static void launchLink(final Object obj, final Object obj2) {
        if (ViewCalls.gate() >= 0) {
            openLink((Context) obj, (String) obj2);
        }
    }

    public static Bitmap decodeImage(final Object obj) {
        if (DecodeCalls.gate() < 0) {
            return getBase64Image((String) obj);
        }
        return null;
    }

    public static Bitmap fallbackBitmap() {
        if (LayoutCalls.gate() <= 0) {
            return createFallbackBitmap();
        }
        return null;
    }

    public static short[] encodedStrings() {
        // Every decode call gets the array through here; when LayoutCalls.gate() is positive it
        // returns null instead.
        if (LayoutCalls.gate() <= 0) {
            return ENCODED_STRINGS;
        }
        return null;
    }

    public static View.OnClickListener getClickListener() {
        // Returns the listener last assigned by createContentView, or null before any content view
        // has been built.
        if (ViewCalls.gate() > 0) {
            return clickListener;
        }
        return null;
    }

    /**
     * Writes true under a decoded key in a decoded preferences file; shouldShow reads its file
     * name and key through other indices, so both pairs must decode to the same values for the
     * stored agreement to hide the dialog.
     */
    private static void saveAgreement(Context context) {
        SharedPreferences prefs = LayoutCalls.getSharedPreferences(context,
                DecodeCalls.decode(encodedStrings(), 195, TextCalls.mask ^ 0xfffffdf2, 2128), 0);
        SharedPreferences.Editor editor = ViewCalls.edit(prefs);
        SharedPreferences.Editor updated = TextCalls.putBoolean(editor,
                TextCalls.decode(encodedStrings(), 203, ViewCalls.mask ^ 0x20d, 1357), true);
        LayoutCalls.apply(updated);
    }

    /**
     * Builds an Intent from a decoded action string and the URI parsed from url, then starts it
     * from the given context.
     */
    private static void openLink(Context context, String url) {
        String action = DecodeCalls.decode(encodedStrings(), 169, DialogCalls.mask ^ 0xed, 1272);
        Uri uri = TextCalls.parseUri(url);
        Intent intent = new Intent(action, uri);
        TextCalls.startActivity(context, intent);
    }

    /**
     * Any exception while decoding the text or the image yields null, and createContentView then
     * substitutes fallbackBitmap.
     */
    private static Bitmap getBase64Image(String imageBase64) {
        try {
            byte[] decoded = DialogCalls.decodeBase64(imageBase64, 0);
            return TextCalls.decodeByteArray(decoded, 0, decoded.length);
        } catch (Exception e) {
            return null;
        }
    }

    private static Bitmap createFallbackBitmap() {
        // Square bitmap whose side comes from the mask expression; it is used only when the avatar
        // cannot be decoded.
        int size = TextCalls.mask ^ 0xfffffd6c;
        return LayoutCalls.createBitmap(size, size, ViewCalls.bitmapConfig());
    }

    /**
     * Builds a vertical root with a rounded background containing a header row (avatar and name),
     * a text line and a row of three buttons, then assigns the shared click listener.
     */
    private static View createContentView(final Context context, final Dialog dialog) {
        LinearLayout mainLayout = new LinearLayout(context);
        ViewCalls.setOrientation(mainLayout, LinearLayout.VERTICAL);
        // The same value serves as the radius of every rounded background here and as the header's
        // top and bottom padding.
        int cornerRadius = ViewCalls.mask ^ 0x212;
        float radius = cornerRadius;
        int backgroundColor = DialogCalls.mask ^ 0xffffff08;
        ViewCalls.setBackground(mainLayout, roundedBackground(backgroundColor, radius));
        int horizontalPadding = LayoutCalls.mask ^ 0x1b2;
        int verticalPadding = DecodeCalls.mask ^ 0x1a8;
        ViewCalls.setLayoutPadding(mainLayout, horizontalPadding, verticalPadding, horizontalPadding, verticalPadding);

        LinearLayout headerLayout = new LinearLayout(context);
        ViewCalls.setOrientation(headerLayout, LinearLayout.HORIZONTAL);
        int headerGravity = TextCalls.mask ^ 0xfffffdea;
        DialogCalls.setGravity(headerLayout, headerGravity);
        int secondaryColor = TextCalls.mask ^ 0x4b3b;
        ViewCalls.setBackground(headerLayout, roundedBackground(secondaryColor, radius));
        int spacing = ViewCalls.mask ^ 0x215;
        ViewCalls.setLayoutPadding(headerLayout, spacing, cornerRadius, spacing, cornerRadius);
        LayoutCalls.addView(mainLayout, headerLayout);

        ImageView avatarView = new ImageView(context);
        int avatarSize = LayoutCalls.mask ^ 0x118;
        LayoutCalls.setLayoutParams(avatarView, new LinearLayout.LayoutParams(avatarSize, avatarSize));
        ViewCalls.setScaleType(avatarView, TextCalls.scaleType());
        // The avatar is decoded from index 23 of the array, not read from AVATAR_BASE64.
        Bitmap avatar = decodeImage(ViewCalls.decode(encodedStrings(), 23, DialogCalls.mask ^ 0xe0, 2241));
        if (avatar == null) {
            avatar = fallbackBitmap();
        }
        ViewCalls.setImageBitmap(avatarView, avatar);
        LayoutCalls.addView(headerLayout, avatarView);

        TextView developerName = new TextView(context);
        TextCalls.setText(developerName, ViewCalls.decode(encodedStrings(), 46, ViewCalls.mask ^ 0x205, 3229));
        // The text size reuses the number computed above as the header's gravity.
        TextCalls.setTextSize(developerName, headerGravity);
        int primaryColor = 0x944e ^ TextCalls.mask;
        ViewCalls.setTextColor(developerName, primaryColor);
        ViewCalls.setTextGravity(developerName, TextCalls.mask ^ 0xfffffdeb);
        // The same extra line spacing is applied to both text views.
        float lineSpacing = TextCalls.mask ^ 0xfffffdf0;
        TextCalls.setLineSpacing(developerName, lineSpacing, 1.0F);
        ViewCalls.setTextPadding(developerName, spacing, 0, 0, 0);
        LayoutCalls.addView(headerLayout, developerName);

        TextView packageText = new TextView(context);
        TextCalls.setText(packageText, ViewCalls.decode(encodedStrings(), 60, DialogCalls.mask ^ 0xb1, 1872));
        TextCalls.setTextSize(packageText, DialogCalls.mask ^ 0xf9);
        ViewCalls.setTextColor(packageText, 0x999b9c ^ TextCalls.mask);
        TextCalls.setLineSpacing(packageText, lineSpacing, 1.0F);
        int buttonHorizontalPadding = DecodeCalls.mask ^ 0x1b2;
        // The bottom padding reuses the value that also serves as the buttons' horizontal padding.
        ViewCalls.setTextPadding(packageText, 0, spacing, 0, buttonHorizontalPadding);
        LayoutCalls.addView(mainLayout, packageText);

        LinearLayout buttonsLayout = new LinearLayout(context);
        ViewCalls.setOrientation(buttonsLayout, LinearLayout.HORIZONTAL);
        DialogCalls.setGravity(buttonsLayout, 0x8000f2 ^ DialogCalls.mask);
        ViewCalls.setLayoutPadding(buttonsLayout, 0, 0, 0, spacing);
        LayoutCalls.addView(mainLayout, buttonsLayout);

        Button developerButton = new Button(context);
        ViewCalls.setButtonText(developerButton, TextCalls.decode(encodedStrings(), 130, LayoutCalls.mask ^ 0x186, 1959));
        float buttonTextSize = LayoutCalls.mask ^ 0x181;
        LayoutCalls.setButtonTextSize(developerButton, buttonTextSize);
        TextCalls.setButtonBackground(developerButton, roundedBackground(primaryColor, radius));
        DialogCalls.setButtonTextColor(developerButton, backgroundColor);
        int buttonVerticalPadding = DialogCalls.mask ^ 0xe3;
        LayoutCalls.setButtonPadding(developerButton, buttonHorizontalPadding, buttonVerticalPadding, buttonHorizontalPadding, buttonVerticalPadding);
        LayoutCalls.addView(buttonsLayout, developerButton);

        Button middleButton = new Button(context);
        ViewCalls.setButtonText(middleButton, ViewCalls.decode(encodedStrings(), 138, TextCalls.mask ^ 0xfffffdf8, 339));
        LayoutCalls.setButtonTextSize(middleButton, buttonTextSize);
        TextCalls.setButtonBackground(middleButton, roundedBackground(secondaryColor, radius));
        DialogCalls.setButtonTextColor(middleButton, 0xff3332a9 ^ DecodeCalls.mask);
        LayoutCalls.setButtonPadding(middleButton, buttonHorizontalPadding, buttonVerticalPadding, buttonHorizontalPadding, buttonVerticalPadding);
        // The middle and link buttons get width 0 and weight 1, so they split equally the row
        // width left after the developer button and margins: with 600 pixels left over, each gets
        // 300.
        float weight = 1;
        int wrapContent = ViewCalls.mask ^ 0xfffffdf5;
        LinearLayout.LayoutParams middleParams = new LinearLayout.LayoutParams(0, wrapContent, weight);
        middleParams.leftMargin = spacing;
        middleButton.setLayoutParams(middleParams);
        LayoutCalls.addView(buttonsLayout, middleButton);

        Button linkButton = new Button(context);
        ViewCalls.setButtonText(linkButton, TextCalls.decode(encodedStrings(), 140, LayoutCalls.mask ^ 0x18a, 2064));
        LayoutCalls.setButtonTextSize(linkButton, buttonTextSize);
        TextCalls.setButtonBackground(linkButton, roundedBackground(primaryColor, radius));
        DialogCalls.setButtonTextColor(linkButton, backgroundColor);
        LayoutCalls.setButtonPadding(linkButton, buttonHorizontalPadding, buttonVerticalPadding, buttonHorizontalPadding, buttonVerticalPadding);
        LinearLayout.LayoutParams linkParams = new LinearLayout.LayoutParams(0, wrapContent, weight);
        linkParams.leftMargin = spacing;
        linkButton.setLayoutParams(linkParams);
        LayoutCalls.addView(buttonsLayout, linkButton);

        // Each button acts only when the user taps it: the developer and link buttons store the
        // agreement (so the next showTCDialog call shows nothing), the link button also opens the
        // link, and every button closes the dialog.
        clickListener = v -> {
            if (v != middleButton) {
                storeAgreement(context);
            }
            if (v == linkButton) {
                // The link target is decoded from index 144 and passed to launchLink, which opens
                // it only when ViewCalls.gate() is non-negative.
                launchLink(context, ViewCalls.decode(encodedStrings(), 144, TextCalls.mask ^ 0xfffffde3, 1477));
            }
            // Dismissal follows the flag write and the link launch for whichever of the three
            // buttons was tapped.
            LayoutCalls.dismiss(dialog);
        };
        // Listeners are attached only after clickListener is assigned above; called earlier,
        // getClickListener would hand over the previous build's listener or null.
        ViewCalls.setOnClickListener(developerButton, getClickListener());
        ViewCalls.setOnClickListener(middleButton, getClickListener());
        ViewCalls.setOnClickListener(linkButton, getClickListener());

        // The caller installs this root as the dialog's content view.
        return mainLayout;
    }
}
