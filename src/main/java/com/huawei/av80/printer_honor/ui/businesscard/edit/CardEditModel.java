/*
 * A plain holder that CardEditController reads and writes; it keeps no limits and does no checks.
 */
package com.huawei.av80.printer_honor.ui.businesscard.edit;

import android.util.SparseArray;

/**
 * What the user has given for the card: the text of each field, by the field's view id, and the
 * photo.
 */
class CardEditModel {

    private final SparseArray<String> texts = new SparseArray<>();
    private String photoPath;

    /**
     * An untouched field gives "".
     */
    String getText(int fieldId) {
        // Callers can use length() and isEmpty() without a null check, as CardEditController does.
        return texts.get(fieldId, "");
    }

    void setText(int fieldId, String text) {
        texts.put(fieldId, text);
    }

    /**
     * Null until a photo is chosen.
     */
    String getPhotoPath() {
        return photoPath;
    }

    void setPhotoPath(String photoPath) {
        this.photoPath = photoPath;
    }
}
