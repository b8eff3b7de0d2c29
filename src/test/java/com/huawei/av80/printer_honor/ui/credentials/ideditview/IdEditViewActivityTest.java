/*
 * Walks the ID photo flow. Home's credentials button opens the gallery, a picked portrait photo
 * opens IdEditViewActivity, and a size is chosen from its bar. The info item opens
 * SizeInfoActivity's page, and OK lays copies out on a sheet handed to the print preview. The
 * sheet is checked by sampling one column of pixels. Last, the crop's output path is blocked and
 * the editor is expected to finish.
 */
package com.huawei.av80.printer_honor.ui.credentials.ideditview;

import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.RectF;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.webkit.WebView;
import android.widget.ImageView;

import com.huawei.av80.printer_honor.R;
import com.huawei.av80.printer_honor.ui.PhotoFlow;
import com.huawei.av80.printer_honor.ui.credentials.SizeInfoActivity;
import com.huawei.av80.printer_honor.ui.editor.printpreview.PrintPreviewActivity;
import com.huawei.av80.printer_honor.ui.gallery.AlbumGalleryActivity;
import com.huawei.av80.printer_honor.ui.home.HomeActivity;
import com.yalantis.ucrop.view.UCropView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;

import static com.huawei.av80.printer_honor.ui.PhotoFlow.settle;
import static com.huawei.av80.printer_honor.ui.PhotoFlow.started;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class IdEditViewActivityTest {

    @Test
    public void pickedPhotoIsFittedAndLaidOutOnTheSheet() throws Exception {
        Application app = PhotoFlow.phone();
        // A single-colour 400 x 600 portrait, so every photo pixel on the sheet reads as one
        // value.
        File file = PhotoFlow.photo(new File(app.getExternalCacheDir(), "TempPhoto.tmp"), 400, 600, 0xFFC83838, 0xFFC83838);

        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        home.findViewById(R.id.credentials_print).performClick();
        Intent toGallery = started(AlbumGalleryActivity.class);
        AlbumGalleryActivity gallery = Robolectric.buildActivity(AlbumGalleryActivity.class, toGallery).setup().get();
        gallery.dispatchPhotoPath(file.getPath());
        IdEditViewActivity editor = Robolectric.buildActivity(IdEditViewActivity.class, started(IdEditViewActivity.class)).setup().get();
        settle();

        // Size 25 x 35: its mask over the crop frame, which takes the mask's shape.
        RecyclerView sizes = editor.findViewById(R.id.idEditorBar);
        // The bar holds eight sizes, and position 1 is 25 x 35.
        assertEquals(8, sizes.getAdapter().getItemCount());
        sizes.getChildAt(1).performClick();
        settle();
        ImageView mask = editor.findViewById(R.id.cropMask);
        // That size shows its own mask drawable.
        assertEquals(R.drawable.gallery_passport_type_2, shadowOf(mask.getDrawable()).getCreatedFromResId());
        RectF crop = ((UCropView) editor.findViewById(R.id.idEditUCropView)).getOverlayView().getCropViewRect();
        // The crop frame takes the size's shape: width over height is 25/35, about 0.714.
        assertEquals(25f / 35, crop.width() / crop.height(), 0.01f);

        Toolbar toolbar = editor.findViewById(R.id.my_toolbar);
        toolbar.getMenu().performIdentifierAction(R.id.item_id_info, 0);
        SizeInfoActivity info = Robolectric.buildActivity(SizeInfoActivity.class, started(SizeInfoActivity.class)).setup().get();
        // The info page loads from the app's assets.
        assertEquals("file:///android_asset/passport_info.html", shadowOf((WebView) info.findViewById(R.id.sizeReferContent)).getLastLoadedUrl());

        // OK: two copies turned on their side, one above the other, on the 1056 x 1664 sheet.
        toolbar.getMenu().performIdentifierAction(R.id.item_id_edit, 0);
        settle();
        Intent toPreview = started(PrintPreviewActivity.class);
        Bitmap sheet = BitmapFactory.decodeFile(toPreview.getStringExtra("ARG_RES_PATH"));
        assertEquals(1056, sheet.getWidth());
        assertEquals(1664, sheet.getHeight());
        // Samples down the middle column x = 528, half of 1056: photo, light gap, photo, light
        // margin. The 0xFFF0F0F0 mask absorbs JPEG noise, so 0xFFC83838 reads as 0xFFC03030.
        int[] expected = {0xFFC03030, 0xFFF0F0F0, 0xFFC03030, 0xFFF0F0F0};
        int[] ys = {538, 832, 1126, 1500};
        for (int i = 0; i < ys.length; i++) {
            assertEquals(expected[i], sheet.getPixel(528, ys[i]) & 0xFFF0F0F0);
        }
        // The preview accepts the sheet and stays open.
        assertEquals(false, Robolectric.buildActivity(PrintPreviewActivity.class, toPreview).setup().get().isFinishing());

        // A crop that cannot be saved (a folder stands where it goes) closes the editor.
        File out = new File(app.getExternalCacheDir(), "editImage.tmp");
        // Replaces the crop output file with a folder. The && fails the test if this setup itself
        // fails.
        assertTrue(out.delete() && out.mkdir());
        toolbar.getMenu().performIdentifierAction(R.id.item_id_edit, 0);
        settle();
        // A failed save finishes the editor instead of starting the preview.
        assertTrue(editor.isFinishing());
    }
}
