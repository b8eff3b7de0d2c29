/*
 * Walks the business-card flow from Home to the print preview, building each screen by hand from
 * the intent the previous one started. The card editor checks the field limits of its templates
 * and gets a photo through the gallery and card crop screens, whose results the test passes back
 * by hand. It then renders the chosen template to an image. The first crop is made to fail by
 * putting a folder where its output file goes; the second, built from the same intent after the
 * folder is removed, succeeds. settle() follows each step so the app's background work and main
 * looper finish before the next check.
 */
package com.huawei.av80.printer_honor.ui.businesscard.edit;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.support.v4.app.DialogFragment;
import android.support.v4.graphics.drawable.RoundedBitmapDrawable;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.huawei.av80.printer_honor.R;
import com.huawei.av80.printer_honor.ui.PhotoFlow;
import com.huawei.av80.printer_honor.ui.businesscard.crop.CardCropActivity;
import com.huawei.av80.printer_honor.ui.editor.printpreview.PrintPreviewActivity;
import com.huawei.av80.printer_honor.ui.gallery.AlbumGalleryActivity;
import com.huawei.av80.printer_honor.ui.home.HomeActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;

import static com.huawei.av80.printer_honor.ui.PhotoFlow.settle;
import static com.huawei.av80.printer_honor.ui.PhotoFlow.started;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class CardEditActivityTest {

    private static EditText field(Activity activity, int id) {
        // Child 0 of a CustomTextInputLayout is its EditText and child 1 the hint TextView, which
        // hint() relies on too.
        return (EditText) ((CustomTextInputLayout) activity.findViewById(id)).getChildAt(0);
    }

    private static TextView hint(Activity activity, int id) {
        return (TextView) ((CustomTextInputLayout) activity.findViewById(id)).getChildAt(1);
    }

    @Test
    public void filledCardWithPhotoIsDrawnAndOpenedInThePreview() throws Exception {
        Application app = PhotoFlow.phone();
        // Both halves get the same colour, so the photo is plain at 300 by 400.
        File photo = PhotoFlow.photo(new File(app.getExternalCacheDir(), "TempPhoto.tmp"), 300, 400, 0xFF2858E8, 0xFF2858E8);

        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        home.findViewById(R.id.business_card_print).performClick();
        CardEditActivity card = Robolectric.buildActivity(CardEditActivity.class, started(CardEditActivity.class)).setup().get();
        settle();

        int[] ids = {R.id.card_TextInputLayout1, R.id.card_TextInputLayout2, R.id.card_TextInputLayout3,
                R.id.card_TextInputLayout4, R.id.card_TextInputLayout5, R.id.card_TextInputLayout6};
        String[] texts = {"Zhang San", "Engineer", "Acme", "1 Main Street, Springfield", "+86 10 1234 5678", "zhang@acme.example"};
        // The fifth template is chosen at first: a name of ten letters is past its limit of nine.
        EditText name = field(card, ids[0]);
        name.setText("Zhang SanX");
        // The hint colour while the name is over the limit, kept to compare against once the name
        // is back in range.
        int error = hint(card, ids[0]).getCurrentTextColor();
        name.getText().append("Y");
        // The appended Y is refused: at ten characters the field does not grow.
        assertEquals("Zhang SanX", name.getText().toString());
        for (int i = 0; i < ids.length; i++) {
            field(card, ids[i]).setText(texts[i]);
        }
        // Nine characters are within the limit, so the hint leaves the error colour.
        assertNotEquals(error, hint(card, ids[0]).getCurrentTextColor());

        // The photo: the gallery, then the card crop screen, back through the gallery to the editor.
        card.findViewById(R.id.card_photo_add_button).performClick();
        Intent toGallery = started(AlbumGalleryActivity.class);
        AlbumGalleryActivity gallery = Robolectric.buildActivity(AlbumGalleryActivity.class, toGallery).setup().get();
        // Handing the path to the gallery is how the photo gets picked; the gallery then starts
        // CardCropActivity.
        gallery.dispatchPhotoPath(photo.getPath());
        Intent toCrop = started(CardCropActivity.class);
        // A crop that cannot be saved (a folder stands where it goes) closes its screen, no result.
        File out = new File(app.getExternalCacheDir(), "editImage.tmp");
        assertTrue(out.mkdir());
        CardCropActivity failed = Robolectric.buildActivity(CardCropActivity.class, toCrop).setup().get();
        settle();
        ((Toolbar) failed.findViewById(R.id.my_toolbar)).getMenu().performIdentifierAction(R.id.item_card_next, 0);
        settle();
        // With no file to write, the crop screen finishes and reports RESULT_CANCELED.
        assertTrue(failed.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(failed).getResultCode());
        assertTrue(out.delete());
        // The folder is removed first, so this crop, built from the same intent, can save its
        // image.
        CardCropActivity crop = Robolectric.buildActivity(CardCropActivity.class, toCrop).setup().get();
        settle();
        ((Toolbar) crop.findViewById(R.id.my_toolbar)).getMenu().performIdentifierAction(R.id.item_card_next, 0);
        settle();
        // Results go back innermost first: the crop's to the gallery, then the gallery's to the
        // editor, as the screens were stacked.
        shadowOf(gallery).receiveResult(toCrop, shadowOf(crop).getResultCode(), shadowOf(crop).getResultIntent());
        shadowOf(card).receiveResult(toGallery, shadowOf(gallery).getResultCode(), shadowOf(gallery).getResultIntent());
        // The chosen photo now shows on the add button as a rounded bitmap.
        assertTrue(card.findViewById(R.id.card_photo_add_button).getBackground() instanceof RoundedBitmapDrawable);

        // A second tap on the chosen template shows it large; another template brings its limits.
        RecyclerView templates = card.findViewById(R.id.card_recycler_view);
        // Adapter position 4 is the fifth template, the one chosen at start, so this second tap
        // opens its large view.
        templates.findViewHolderForAdapterPosition(4).itemView.findViewById(R.id.cardEditItem).performClick();
        // The large view is the first child of the dialog's content frame.
        ImageView large = (ImageView) ((ViewGroup) ShadowDialog.getLatestDialog().findViewById(android.R.id.content)).getChildAt(0);
        assertEquals(R.drawable.card_05, shadowOf(large.getDrawable()).getCreatedFromResId());
        ShadowDialog.getLatestDialog().dismiss();
        settle();
        // Position 1 selects the second template, whose third field then shows the temp_06 hint
        // with its limit of 31.
        templates.findViewHolderForAdapterPosition(1).itemView.findViewById(R.id.cardEditItem).performClick();
        settle();
        assertEquals(String.format(card.getString(R.string.temp_06), 31), hint(card, ids[2]).getText().toString());

        ((Toolbar) card.findViewById(R.id.my_toolbar)).getMenu().performIdentifierAction(R.id.item_card_edit, 0);
        settle();
        DialogFragment confirm = (DialogFragment) card.getSupportFragmentManager().findFragmentByTag("dialog");
        // The confirm dialog is found by its "dialog" tag, and its positive button goes on to the
        // preview.
        confirm.getView().findViewById(R.id.dialog_common_positive).performClick();
        settle();
        // The second template's card: the photo in its window on the right.
        Intent toPreview = started(PrintPreviewActivity.class);
        Bitmap printed = BitmapFactory.decodeFile(toPreview.getStringExtra("ARG_RES_PATH"));
        // The rendered card is 1664 by 1056 pixels.
        assertEquals(1664, printed.getWidth());
        assertEquals(1056, printed.getHeight());
        // The mask keeps alpha and the top four bits of each colour channel, so JPEG shifts that
        // stay within one step of 16 still match.
        assertEquals(0xFF2050E0, printed.getPixel(1270, 316) & 0xFFF0F0F0);
        assertTrue(new File(toPreview.getStringExtra("ARG_CARD_PATH")).exists());
        // The preview accepts both extras: it does not finish during setup.
        assertEquals(false, Robolectric.buildActivity(PrintPreviewActivity.class, toPreview).setup().get().isFinishing());
    }
}
