package android.support.a;

public final class R {
    public static final class styleable {
        /**
         * These fields are assigned in the static block rather than at declaration, so they are
         * not compile-time constants. Other classes read them at run time and cannot use them as
         * case labels.
         */
        public static final int FontFamilyFont_android_font;
        public static final int FontFamilyFont_android_fontStyle;
        public static final int FontFamilyFont_android_fontWeight;
        public static final int FontFamilyFont_font;
        public static final int FontFamilyFont_fontStyle;
        public static final int FontFamilyFont_fontWeight;
        public static final int FontFamily_fontProviderAuthority;
        public static final int FontFamily_fontProviderCerts;
        public static final int FontFamily_fontProviderFetchStrategy;
        public static final int FontFamily_fontProviderFetchTimeout;
        public static final int FontFamily_fontProviderPackage;
        public static final int FontFamily_fontProviderQuery;
        public static final int[] FontFamily;
        public static final int[] FontFamilyFont;

        static {
            // Each index is a position in the array built below. For example,
            // FontFamilyFont_fontWeight = 5 picks FontFamilyFont[5], the last of six entries.
            // Reordering an array breaks these indices.
            FontFamilyFont_android_font = 0;
            FontFamilyFont_android_fontStyle = 2;
            // fontWeight comes before fontStyle in the array, so their indices are 1 and 2.
            FontFamilyFont_android_fontWeight = 1;
            FontFamilyFont_font = 3;
            FontFamilyFont_fontStyle = 4;
            FontFamilyFont_fontWeight = 5;
            FontFamily_fontProviderAuthority = 0;
            FontFamily_fontProviderCerts = 1;
            FontFamily_fontProviderFetchStrategy = 2;
            FontFamily_fontProviderFetchTimeout = 3;
            FontFamily_fontProviderPackage = 4;
            FontFamily_fontProviderQuery = 5;
            FontFamily = new int[]{2130903243, 2130903244, 2130903245, 2130903246, 2130903247, 2130903248};
            FontFamilyFont = new int[]{16844082, 16844083, 16844095, 2130903241, 2130903249, 2130903250};
        }
    }

    public static final class id {
        public static final int action_container = 2131230775;
        public static final int action_divider = 2131230777;
        public static final int action_image = 2131230778;
        public static final int action_text = 2131230784;
        public static final int actions = 2131230785;
        public static final int async = 2131230804;
        public static final int blocking = 2131230810;
        public static final int chronometer = 2131230859;
        public static final int forever = 2131230969;
        public static final int icon = 2131230985;
        public static final int icon_group = 2131230986;
        public static final int info = 2131231003;
        public static final int italic = 2131231005;
        public static final int line1 = 2131231032;
        public static final int line3 = 2131231033;
        public static final int normal = 2131231064;
        public static final int notification_background = 2131231065;
        public static final int notification_main_column = 2131231066;
        public static final int notification_main_column_container = 2131231067;
        public static final int right_icon = 2131231104;
        public static final int right_side = 2131231106;
        public static final int tag_transition_group;
        public static final int text = 2131231175;
        public static final int text2 = 2131231176;
        public static final int time = 2131231192;
        public static final int title = 2131231194;

        static {
            // Unlike its neighbours, this field is set here rather than at declaration, so code
            // that reads it is not given an inlined value.
            tag_transition_group = 2131231173;
        }
    }
}
