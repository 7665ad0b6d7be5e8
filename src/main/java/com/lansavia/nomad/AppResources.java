/*
 * Holds resource ids in one nested class per resource type, so code such as CallerIdActivity can
 * name layouts, views and the like by field. The fields are static but not final, so they are not
 * compile-time constants: other classes read them when they run instead of copying them in at
 * build time. Each value must equal the id that the build gives the resource of the same name. A
 * wrong value makes lookups such as findViewById or inflate reach another resource or none.
 */
package com.lansavia.nomad;

/**
 * AppResources contains references to the resources in this application,
 * holding the same ids as the generated R class.
 */

public final class AppResources {
    /**
     * Private, so no other class can create an instance; all data sits in the static fields.
     */
    private AppResources() {
    }

    public static final class anim {
        public static int fade_out_dialog = 0x7f010018;
    }

    public static final class color {
        public static int caller_id_background_color = 0x7f06002d;
        public static int caller_id_text_color = 0x7f06002e;
        public static int cdv_splashscreen_background = 0x7f06002f;
        public static int custom_primary_text_dark = 0x7f06003c;
        public static int custom_primary_text_light = 0x7f06003d;
        public static int splash_background = 0x7f06006c;
        public static int status_bar_color = 0x7f06006d;
    }

    public static final class dimen {
        public static int attributeTextSize = 0x7f070051;
        public static int attributeViewBottomMargin = 0x7f070052;
    }

    public static final class drawable {
        public static int externalbrowser = 0x7f08006c;
        public static int ic_cdv_splashscreen = 0x7f080071;
        public static int icon = 0x7f080072;
        public static int splash = 0x7f080083;
        public static int textview_border = 0x7f080085;
    }

    public static final class fraction {
        public static int attributeLayoutRelativeWidth = 0x7f090000;
    }

    /**
     * CallerIdActivity finds caller_id_window, caller_id_textview and caller_id_close in the
     * inflated activity_caller_id layout.
     */
    public static final class id {
        public static int attributionImage = 0x7f0a0045;
        public static int attributionTextView = 0x7f0a0046;
        public static int caller_id_close = 0x7f0a0054;
        public static int caller_id_textview = 0x7f0a0055;
        public static int caller_id_window = 0x7f0a0056;
        public static int progressBar = 0x7f0a00b2;
        public static int progressText = 0x7f0a00b3;
        public static int splashScreenLogo = 0x7f0a00e5;
    }

    /**
     * activity_caller_id is the layout CallerIdActivity inflates and adds as its overlay window.
     */
    public static final class layout {
        public static int activity_caller_id = 0x7f0d001c;
        public static int progress_dialog = 0x7f0d0047;
        public static int splashscreen = 0x7f0d0050;
    }

    public static final class mipmap {
        public static int ic_launcher = 0x7f0f0000;
        public static int ic_launcher_background = 0x7f0f0001;
        public static int ic_launcher_foreground = 0x7f0f0002;
    }

    public static final class raw {
        public static int nomad_log = 0x7f100002;
    }

    /**
     * CallerIdActivity does not read its message strings from these fields. It resolves app_name
     * and callerid_message by name through getIdentifier, so renaming those resources breaks it
     * even if these fields are updated.
     */
    public static final class string {
        public static int activity_name = 0x7f11001b;
        public static int app_name = 0x7f11001d;
        public static int attribution_text = 0x7f11001f;
        public static int callerid_message = 0x7f110038;
        public static int chrome = 0x7f110039;
        public static int default_web_client_id = 0x7f110054;
        public static int description_kTouchIDEnabled = 0x7f110055;
        public static int description_serverUrl = 0x7f110056;
        public static int description_ssoOption = 0x7f110057;
        public static int description_useHttps = 0x7f110058;
        public static int gcm_defaultSenderId = 0x7f11005e;
        public static int google_api_key = 0x7f11005f;
        public static int google_app_id = 0x7f110060;
        public static int google_crash_reporting_api_key = 0x7f110061;
        public static int google_storage_bucket = 0x7f110062;
        public static int launcher_name = 0x7f11006a;
        public static int project_id = 0x7f1100b6;
        public static int title_kTouchIDEnabled = 0x7f1100c6;
        public static int title_serverUrl = 0x7f1100c7;
        public static int title_ssoOption = 0x7f1100c8;
        public static int title_useHttps = 0x7f1100c9;
        public static int webview = 0x7f1100cc;
        public static int webview_unsupported = 0x7f1100cd;
        public static int webview_update = 0x7f1100ce;
    }

    /**
     * Style ids are plain values here, and nothing in this class links them to one another.
     */
    public static final class style {
        public static int AttributionStyle = 0x7f120005;
        public static int CustomActivityThemeNoActionBarDark = 0x7f1200ab;
        public static int CustomActivityThemeNoActionBarLight = 0x7f1200ac;
        public static int Theme_AppCompat_Translucent = 0x7f12013d;
        public static int Theme_App_SplashScreen = 0x7f120126;
        public static int dialog_animation_fade = 0x7f120196;
        public static int splash = 0x7f120197;

    }

    /**
     * provider_paths and the other xml ids follow the same rule as all the other fields: they must
     * match the build's ids.
     */
    public static final class xml {
        public static int app_restrictions = 0x7f140000;
        public static int config = 0x7f140001;
        public static int provider_paths = 0x7f140004;
    }
}
