/*
 * Stands in for the MotionViews sample library (team.uptech.motionviews), which no registry
 * serves: its font provider. The fonts are the app's assets/fonts/<name>.ttf files, named without
 * the extension.
 */
package team.uptech.motionviews.utils;

import android.content.res.AssetManager;
import android.content.res.Resources;
import android.graphics.Typeface;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class FontProvider {

    private static final String FONT_DIR = "fonts";

    private final AssetManager assets;
    private final Map<String, Typeface> typefaces = new HashMap<>();

    public FontProvider(Resources resources) {
        assets = resources.getAssets();
    }

    /**
     * The names of the bundled fonts, sorted.
     */
    public List<String> getFontNames() {
        List<String> names = new ArrayList<>();
        try {
            String[] files = assets.list(FONT_DIR);
            if (files != null) {
                Arrays.sort(files);
                for (String file : files) {
                    if (file.endsWith(".ttf")) {
                        names.add(file.substring(0, file.length() - 4));
                    }
                }
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        return names;
    }

    /**
     * The typeface of a bundled font; Typeface.DEFAULT for a name that has none.
     */
    public Typeface getTypeface(String name) {
        Typeface typeface = typefaces.get(name);
        if (typeface == null) {
            try {
                typeface = Typeface.createFromAsset(assets, FONT_DIR + "/" + name + ".ttf");
            } catch (RuntimeException e) {
                typeface = Typeface.DEFAULT;
            }
            typefaces.put(name, typeface);
        }
        return typeface;
    }
}
