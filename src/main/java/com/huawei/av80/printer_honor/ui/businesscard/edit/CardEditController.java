/*
 * CardEditActivity calls in on each event: init, onLayoutReady, input, template and photo changes,
 * then onEditClicked and onConfirmResult. Texts and the photo path live in CardEditModel. Each
 * check rebuilds the selected template through TemplateFactory, so its element limits always match
 * the current choice. Field i of FIELDS is paired with element i of getElements, so the two orders
 * must stay aligned.
 */
package com.huawei.av80.printer_honor.ui.businesscard.edit;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.support.v4.graphics.drawable.RoundedBitmapDrawable;
import android.support.v4.graphics.drawable.RoundedBitmapDrawableFactory;

import com.huawei.av80.printer_honor.R;
import com.huawei.av80.printer_honor.ui.businesscard.BusinessCardCreator;
import com.huawei.av80.printer_honor.ui.businesscard.template.CardTemplate;
import com.huawei.av80.printer_honor.ui.businesscard.template.TemplateFactory;

/**
 * Drives the business-card editor: sets up the screen, keeps the six texts and the photo in the
 * model, holds each text to the selected template's character limit, and on confirmation draws
 * the card and opens it in the print preview.
 */
class CardEditController {

    /**
     * The fields in the order of the template's elements: name, title, company, address, phone,
     * email.
     */
    private static final int[] FIELDS = {
            R.id.card_TextInputLayout1, R.id.card_TextInputLayout2, R.id.card_TextInputLayout3,
            R.id.card_TextInputLayout4, R.id.card_TextInputLayout5, R.id.card_TextInputLayout6};

    /**
     * All view changes go through calls on the activity.
     */
    private CardEditActivity activity;
    private CardEditModel model;
    /**
     * May be null; init then skips the photo.
     */
    private Bundle extras;

    CardEditController(CardEditActivity activity, CardEditModel model, Bundle extras) {
        this.activity = activity;
        this.model = model;
        this.extras = extras;
    }

    /**
     * Sets the layout. Extras that carry a photo (ARG_RES_PATH) give the card its photo.
     */
    void init() {
        // Views are set up before a photo from the extras is applied to them.
        activity.initViews();
        if (extras != null) {
            onPhotosSelected(extras);
        }
    }

    /**
     * Once the list has its size: sizes the thumbnails and the fields, and shows each field's
     * limit for the selected template.
     */
    void onLayoutReady() {
        activity.updateItemHeight();
        activity.initTextFields();
        // Fields are initialised before applyTemplate writes limits and error marks into them.
        applyTemplate();
        activity.requestRecyclerFocus();
    }

    /**
     * The list changed height, e.g. the keyboard came up: the thumbnails follow.
     */
    void onLayoutHeightChanged(int bottom, int oldBottom) {
        // A layout pass that leaves the bottom edge where it was changes nothing.
        if (bottom != oldBottom) {
            activity.updateItemHeight();
        }
    }

    /**
     * A template was tapped. Tapping the selected one again shows it large.
     */
    void onTemplateSelected(int newPosition, int oldPosition) {
        if (newPosition == oldPosition) {
            activity.showImagePreview(newPosition);
        } else {
            applyTemplate();
        }
    }

    void onInputChanged(int viewId, String text) {
        // Stored first, so later template changes recheck this text. An id not in FIELDS is stored
        // but given no error state. Example: 21 characters where the limit is 20 marks the field.
        model.setText(viewId, text);
        CardTemplate.CardElement[] elements = getElements(getTemplate());
        for (int i = 0; i < FIELDS.length; i++) {
            if (FIELDS[i] == viewId) {
                activity.setErrorState(viewId, text.length() > elements[i].getMaxLength());
            }
        }
    }

    /**
     * The photo cropped for the card.
     */
    void onPhotosSelected(Bundle extras) {
        String path = extras.getString("ARG_RES_PATH");
        // Without a path the earlier photo, if any, stays.
        if (path == null) {
            return;
        }
        model.setPhotoPath(path);

        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        // Reads only the size. For an unreadable file outWidth and outHeight are -1, so the loop
        // below ends at once and the full decode returns null. That leaves the button unchanged
        // even though the path is stored.
        BitmapFactory.decodeFile(path, options);
        // The button is small: about 512 pixels a side is plenty.
        options.inSampleSize = 1;
        // Doubles until both sides fit: 3000x2000 goes 1, 2, 4, 8, giving 375x250.
        while (options.outWidth / options.inSampleSize > 512 || options.outHeight / options.inSampleSize > 512) {
            options.inSampleSize *= 2;
        }
        options.inJustDecodeBounds = false;
        Bitmap photo = BitmapFactory.decodeFile(path, options);
        if (photo != null) {
            RoundedBitmapDrawable drawable = RoundedBitmapDrawableFactory.create(activity.getResources(), photo);
            // A tenth of the shorter side: 375x250 gets a 25-pixel radius.
            drawable.setCornerRadius(Math.min(photo.getWidth(), photo.getHeight()) / 10f);
            activity.setPhotoBackground(drawable);
        }
    }

    /**
     * Done: a photo is needed, then every text within its limit, then every field filled; the
     * first one missing is asked for. Otherwise the user is asked to confirm.
     */
    void onEditClicked() {
        if (model.getPhotoPath() == null) {
            activity.showAddPhotoDialog();
            return;
        }
        CardTemplate.CardElement[] elements = getElements(getTemplate());
        for (int i = 0; i < FIELDS.length; i++) {
            // Limits are checked before emptiness, each in FIELDS order, so the first over-long
            // field is named even if a later one is empty.
            if (model.getText(FIELDS[i]).length() > elements[i].getMaxLength()) {
                activity.showRemoveDialog(FIELDS[i]);
                return;
            }
        }
        for (int field : FIELDS) {
            if (model.getText(field).isEmpty()) {
                activity.showEditDialog(field);
                return;
            }
        }
        activity.showConfirmDialog();
    }

    /**
     * Draws the card for printing (the template's first background) and for the preview (its
     * second background, where it has one), then opens the print preview.
     */
    void onConfirmResult(boolean confirmed) {
        if (!confirmed) {
            return;
        }
        // Fixed names in the external cache: each card overwrites the previous files.
        String cardPath = activity.getExternalCacheDir() + "/card.jpg";
        String previewPath = activity.getExternalCacheDir() + "/card_preview.jpg";
        // The calls run in order, so the print image is captured and saved before
        // setBackgroundIndex(1) switches background for the second capture.
        BusinessCardCreator creator = new BusinessCardCreator(activity)
                .setTemplate(getTemplate())
                .setFirstLine(model.getText(FIELDS[0]))
                .setSecondLine(model.getText(FIELDS[1]))
                .setThirdLine(model.getText(FIELDS[2]))
                .setFourthLine(model.getText(FIELDS[3]))
                .setFifthLine(model.getText(FIELDS[4]))
                .setSixthLine(model.getText(FIELDS[5]))
                .setPhotoPath(model.getPhotoPath())
                .setScale(1f)
                .build()
                .captureThumbnail()
                .saveTo(cardPath)
                .setBackgroundIndex(1)
                .captureThumbnail()
                .saveTo(previewPath);
        // Released only after both files are written.
        creator.release();

        Bundle bundle = new Bundle();
        bundle.putString("ARG_RES_PATH", cardPath);
        // ARG_RES_PATH carries the print image, ARG_CARD_PATH the preview image.
        bundle.putString("ARG_CARD_PATH", previewPath);
        activity.openPrintPreview(bundle);
    }

    /**
     * Shows each field's limit for the selected template and marks the texts that exceed it.
     */
    private void applyTemplate() {
        CardTemplate.CardElement[] elements = getElements(getTemplate());
        for (int i = 0; i < FIELDS.length; i++) {
            int limit = elements[i].getMaxLength();
            activity.setLimitText(FIELDS[i], limit);
            activity.setErrorState(FIELDS[i], model.getText(FIELDS[i]).length() > limit);
        }
    }

    /**
     * A fresh template for the selected thumbnail.
     */
    private CardTemplate getTemplate() {
        // Built anew on each call from the thumbnail selected at that moment.
        return TemplateFactory.createTemplate(activity.getSelectedTemplateId());
    }

    /**
     * The elements in FIELDS order. Each one's maxLength is that field's character limit.
     */
    private static CardTemplate.CardElement[] getElements(CardTemplate template) {
        // A new array each call; its length of six matches FIELDS, which the loops above index
        // together.
        return new CardTemplate.CardElement[]{
                template.getNameElement(), template.getTitleElement(), template.getCompanyElement(),
                template.getAddressElement(), template.getPhoneElement(), template.getEmailElement()};
    }
}
