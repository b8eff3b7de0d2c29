/*
 * Runs the business card editing screen: a list of card templates that the user cannot scroll, six
 * text fields and a photo button. The activity owns the views and dialogs, while
 * CardEditController holds the editing logic; the screen forwards events to it (the edit menu
 * item, template selection, text changes, layout readiness and size changes, dialog answers and
 * picked photos), and the controller calls back into the view methods here. onCreate only builds
 * the controller with a new CardEditModel and the launch extras; the layout exists only once
 * initViews has run, and initTextFields needs a finished layout pass. Photos are picked through a
 * gallery print job whose result returns in onActivityResult.
 */
package com.huawei.av80.printer_honor.ui.businesscard.edit;

import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.IdRes;
import android.support.annotation.StringRes;
import android.support.constraint.ConstraintLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.util.DisplayMetrics;
import android.view.MenuItem;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.ImageButton;
import android.widget.ImageView;

import com.huawei.av80.printer_honor.R;
import com.huawei.av80.printer_honor.adapter.CardEditAdapter;
import com.huawei.av80.printer_honor.density.DensityUtil;
import com.huawei.av80.printer_honor.util.ActivityTransitions;
import com.huawei.av80.printer_honor.util.Logger;
import com.huawei.av80.printer_honor.util.job.PrintJob;
import com.huawei.av80.printer_honor.util.job.PrintJobManager;
import com.huawei.av80.printer_honor.ui.BaseActivity;
import com.huawei.av80.printer_honor.ui.editor.printpreview.PrintPreviewActivity;
import com.huawei.av80.printer_honor.ui.gallery.AlbumGalleryActivity;
import com.huawei.av80.printer_honor.widget.CommonDialog;

public class CardEditActivity extends BaseActivity implements Toolbar.OnMenuItemClickListener {

    /**
     * Set in initViews; every view field stays null until it runs, which is why onDestroy checks
     * recyclerView.
     */
    Toolbar toolbar;
    ImageButton addPhotoButton;

    RecyclerView recyclerView;
    CardEditAdapter adapter;
    LinearLayoutManager layoutManager;
    CardEditItemDecoration itemDecorator;

    CardEditController controller;

    /**
     * Views are looked up on every call, and the lookup only finds them after initViews
     * has set the layout.
     */
    private CustomTextInputLayout findTextInputLayout(int id) {
        return findViewById(id);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // No layout is set here; findViewById returns null until initViews calls
        // setContentView.
        controller = new CardEditController(this, new CardEditModel(), getIntent().getExtras());
        controller.init();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // A destroy before initViews leaves the list null; otherwise the adapter is detached from
        // the list as the screen goes away.
        if (recyclerView != null) {
            recyclerView.setAdapter(null);
        }
    }

    @Override
    public boolean onMenuItemClick(MenuItem item) {
        boolean ret = false;

        switch (item.getItemId()) {
            case R.id.item_card_edit:
                controller.onEditClicked();
                // Returning true marks the edit item as handled; any other item returns false.
                ret = true;
                break;
            default:
                break;
        }

        return ret;
    }

    void openPrintPreview(Bundle bundle) {
        Intent intent = new Intent(this, PrintPreviewActivity.class);
        // The caller's bundle becomes the preview screen's extras.
        intent.putExtras(bundle);
        startActivity(intent);

    }

    /**
     * Checks permissions, disables interaction, queues a gallery print job, opens the gallery for
     * a result through the job manager and plays the enter transition. Every call queues another
     * job and opens the gallery again. It is also reached from the add-photo button and the
     * add-photo dialog.
     */
    void pickPhoto() {

        checkAndRequestPermissions();
        disableInteraction();

        PrintJob job = new PrintJob.Builder()
                .setPrintType(3)
                .setTargetActivity(AlbumGalleryActivity.class)
                .build();
        PrintJobManager.getInstance().addJob(job);
        PrintJobManager.getInstance().start(this);

        ActivityTransitions.applyTransition(this);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        Logger.d("CardEditActivity", "onActivityResult , requestCode: " + requestCode + " , resultCode: " + resultCode );

        // The request code is the hash of the gallery's class name masked to its low 16 bits; for
        // example, a hash of 0x12345678 gives 0x5678. The starter must use the same expression.
        // data is assumed non-null on RESULT_OK.
        if ( requestCode == (AlbumGalleryActivity.class.getName().hashCode() & 0xFFFF) && resultCode == RESULT_OK ) {
            controller.onPhotosSelected(data.getExtras());
        }

        // super runs for every result, after the gallery case has been handled.
        super.onActivityResult(requestCode, resultCode, data);
    }

    void initViews() {

        // Every lookup below depends on this layout, so it must stay first.
        setContentView(R.layout.activity_card_edit2);

        //initToolbar
        toolbar = findViewById(R.id.my_toolbar);
        toolbar.inflateMenu(R.menu.menu_card_edit_toolbar);
        toolbar.setOnMenuItemClickListener(this);
        toolbar.setNavigationOnClickListener(v -> onBackPressed());

        recyclerView = findViewById(R.id.card_recycler_view);
        recyclerView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                // The listener removes itself on the first layout, so onLayoutReady runs once,
                // when the list has its measured size.
                recyclerView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                controller.onLayoutReady();
            }
        });

        recyclerView.addOnLayoutChangeListener(((v, left, top, right, bottom, oldLeft, oldTop, oldRight, oldBottom) -> {
            // Fires on each layout change of the list and passes the new and old bottom edges, so
            // the controller can react to height changes.
            controller.onLayoutHeightChanged(bottom, oldBottom);
        }));

        layoutManager = new LinearLayoutManager(this, RecyclerView.VERTICAL, false) {
            @Override
            public boolean canScrollVertically() {
                // User drags cannot scroll the list; positions are set through selectTemplate
                // instead.
                return false;
            }
        };

        adapter = new CardEditAdapter(recyclerView);
        adapter.setOnCardSelectedListener((newPosition, oldPosition) -> {
            // The adapter reports both the new and the previous position.
            controller.onTemplateSelected(newPosition, oldPosition);
        });

        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setAdapter(adapter);

        itemDecorator = new CardEditItemDecoration();
        itemDecorator.attachToRecyclerView(recyclerView);

        // Position 4, the fifth card, starts selected; this runs before the first layout pass.
        selectTemplate(4);

        addPhotoButton = findViewById(R.id.card_photo_add_button);
        addPhotoButton.setOnClickListener((v -> {
            // Every tap re-runs pickPhoto.
            pickPhoto();
        }));

        //Calculate photo button size
        int newPhotoButtonSize = (80 * getResources().getDisplayMetrics().widthPixels / 360);
        // The size above is 80/360 of the screen width: on a 1080 px wide screen, 80 * 1080 / 360
        // = 240 px, with a 48 px top margin; multiplying before dividing keeps integer precision.
        ConstraintLayout.LayoutParams layoutParams = (ConstraintLayout.LayoutParams) addPhotoButton.getLayoutParams();
        layoutParams.width = newPhotoButtonSize;
        layoutParams.height = newPhotoButtonSize;
        layoutParams.topMargin = newPhotoButtonSize / 5;    //20% of photo button size
        addPhotoButton.setLayoutParams(layoutParams);
    }

    void initTextFields() {

        // Each of the six fields gets a sixth of the scroll view's height. getHeight is 0 before
        // layout, so this must run after a layout pass or every size comes out 0. For example,
        // 1200 px gives 200 px per field, text from 200 / 5 = 40 px and error text from 200 / 7 =
        // 28 px before conversion to dp.
        int lLayoutHeight = findViewById(R.id.card_scrollView).getHeight() / 6;
        // All fields share this one listener; its id argument tells the controller which field
        // changed.
        CustomTextInputLayout.InputChangeListener listener = (id, text) -> {
            controller.onInputChanged(id, text);
        };
        float fTextSize = DensityUtil.pixelsToDp(this, lLayoutHeight / 5);
        float fErrorSize = DensityUtil.pixelsToDp(this, lLayoutHeight / 7);
        // Error text never exceeds 12 dp, however tall the fields are.
        if (fErrorSize > 12) {
            fErrorSize = 12;
        }

        Logger.d("CardEditActivity", "initEditText , lLayoutHeight: " + lLayoutHeight + " fTextSize: " + fTextSize + " , fErrorSize: " + fErrorSize);
        DisplayMetrics displayMetrics = getResources().getDisplayMetrics();
        Logger.d("CardEditActivity", "density: " + displayMetrics.density + " scaledDensity: " + displayMetrics.scaledDensity + " , densityDpi: " + displayMetrics.densityDpi);

        findTextInputLayout(R.id.card_TextInputLayout1)
                .setup(lLayoutHeight, R.drawable.gallery_namecard_name, R.string.E05003_01, fTextSize, fErrorSize, listener);
        findTextInputLayout(R.id.card_TextInputLayout2)
                .setup(lLayoutHeight, R.drawable.gallery_namecard_title, R.string.E05003_02, fTextSize, fErrorSize, listener);
        findTextInputLayout(R.id.card_TextInputLayout3)
                .setup(lLayoutHeight, R.drawable.gallery_namecard_company, R.string.E05003_03, fTextSize, fErrorSize, listener);
        findTextInputLayout(R.id.card_TextInputLayout4)
                .setup(lLayoutHeight, R.drawable.gallery_namecard_address, R.string.E05003_04, fTextSize, fErrorSize, listener);
        // The phone and email fields also limit typed characters to the listed sets; true selects
        // the phone keyboard for the phone field, and false keeps the text keyboard for email.
        findTextInputLayout(R.id.card_TextInputLayout5)
                .setupWithDigits(lLayoutHeight, R.drawable.gallery_namecard_phone, R.string.E05003_05, fTextSize, fErrorSize, listener, "1234567890- +.(/)N,*;#", true);
        findTextInputLayout(R.id.card_TextInputLayout6)
                .setupWithDigits(lLayoutHeight, R.drawable.gallery_namecard_email, R.string.E05003_06, fTextSize, fErrorSize, listener, "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz1234567890_-@.", false);
    }

    void setPhotoBackground(android.support.v4.graphics.drawable.RoundedBitmapDrawable drawable) {

        //Set Add Photo
        addPhotoButton.setImageResource(R.drawable.gallery_namecard_photo);
        // The add-photo icon stays in front while the selected photo is drawn as the button's
        // background.
        addPhotoButton.setBackground(drawable);
    }

    void updateItemHeight() {
        // Each card is a tenth of the list's inner height: a 1000 px list with 50 px padding at
        // top and bottom gives 900 / 10 = 90 px.
        adapter.setCardHeight((recyclerView.getHeight() - recyclerView.getPaddingTop() - recyclerView.getPaddingBottom()) / 10);
    }

    void requestRecyclerFocus() {
        recyclerView.requestFocus();
    }

    void focusField(@IdRes int id) {
        // The keyboard opens after the short delay built into showKeyboard.
        findTextInputLayout(id).showKeyboard();
    }

    void setLimitText(@IdRes int id, int limit) {

        // Each field gets its own error/hint pair formatted with limit. Unknown ids change
        // nothing.
        switch (id) {
            case R.id.card_TextInputLayout1:
                findTextInputLayout(id).setErrorMessages(String.format(getString(R.string.temp_01), limit), String.format(getString(R.string.temp_02), limit));
                break;
            case R.id.card_TextInputLayout2:
                findTextInputLayout(id).setErrorMessages(String.format(getString(R.string.temp_03), limit), String.format(getString(R.string.temp_04), limit));
                break;
            case R.id.card_TextInputLayout3:
                findTextInputLayout(id).setErrorMessages(String.format(getString(R.string.temp_05), limit), String.format(getString(R.string.temp_06), limit));
                break;
            case R.id.card_TextInputLayout4:
                findTextInputLayout(id).setErrorMessages(String.format(getString(R.string.temp_07), limit), String.format(getString(R.string.temp_08), limit));
                break;
            case R.id.card_TextInputLayout5:
                findTextInputLayout(id).setErrorMessages(String.format(getString(R.string.temp_09), limit), String.format(getString(R.string.temp_10), limit));
                break;
            case R.id.card_TextInputLayout6:
                findTextInputLayout(id).setErrorMessages(String.format(getString(R.string.temp_11), limit), String.format(getString(R.string.temp_12), limit));
                break;
        }
    }

    void setErrorState(@IdRes int id, boolean bIsShow) {
        Logger.d("CardEditActivity", "showErrorMessage , lEditTextId: " + id + " , bIsShow: " + bIsShow);
        // true shows the error colour and message; false restores the hint.
        findTextInputLayout(id).setError(bIsShow);
    }

    int getSelectedTemplateId() {
        int selectedPosition = adapter.getSelectedPosition();
        // This returns the selected card's item id, its drawable resource id, narrowed to int.
        return (int) adapter.getItemId(selectedPosition);
    }

    int getSelectedPosition() {
        return adapter.getSelectedPosition();
    }

    void selectTemplate(int position) {
        // Scrolls the position into view before marking it selected in the adapter.
        recyclerView.scrollToPosition(position);
        adapter.setSelectedPosition(position);
    }

    void setFieldText(@IdRes int id, String placeHolder) {
        findTextInputLayout(id).setText(placeHolder);
    }

    void showImagePreview(int imgIndex) {
        ImageView imageView = new ImageView(this);
        // The drawable id is a fixed base plus imgIndex, so consecutive indexes map to consecutive
        // resource ids.
        imageView.setImageResource(2131165466 + imgIndex);

        // The preview is a plain dialog sized to the image.
        Dialog customDialog = new Dialog(this);
        ViewGroup.LayoutParams layoutParams = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        customDialog.setContentView(imageView, layoutParams);
        customDialog.show();
    }

    void showConfirmDialog() {
        // Both buttons report to the controller: true for the positive button and false for the
        // negative one.
        CommonDialog confirmDialog = new CommonDialog.Builder(this)
                .setMessage(R.string.M019_00)
                .setNegativeButton(R.string.M019_02, (dialog, which) -> {
                    controller.onConfirmResult(false);
                })
                .setPositiveButton(R.string.M019_01, (dialog, which) -> {
                    controller.onConfirmResult(true);
                })
                .create();
        confirmDialog.show(getSupportFragmentManager(), "dialog");
    }

    void showEditDialog(@IdRes int id) {
        // Each field has its own message and button text; unknown ids show nothing, and confirming
        // focuses that field.
        switch (id) {
            case R.id.card_TextInputLayout1:
                showAlertDialog(R.string.M023_00, R.string.M023_01, id);
                break;
            case R.id.card_TextInputLayout2:
                showAlertDialog(R.string.M024_00, R.string.M024_01, id);
                break;
            case R.id.card_TextInputLayout3:
                showAlertDialog(R.string.M025_00, R.string.M025_01, id);
                break;
            case R.id.card_TextInputLayout4:
                showAlertDialog(R.string.M026_00, R.string.M026_01, id);
                break;
            case R.id.card_TextInputLayout5:
                showAlertDialog(R.string.M027_00, R.string.M027_01, id);
                break;
            case R.id.card_TextInputLayout6:
                showAlertDialog(R.string.M028_00, R.string.M028_01, id);
                break;
        }
    }

    void showRemoveDialog(@IdRes int id) {
        // Works like showEditDialog, with each field's removal messages.
        switch (id) {
            case R.id.card_TextInputLayout1:
                showAlertDialog(R.string.M030_00, R.string.M030_01, id);
                break;
            case R.id.card_TextInputLayout2:
                showAlertDialog(R.string.M031_00, R.string.M031_01, id);
                break;
            case R.id.card_TextInputLayout3:
                showAlertDialog(R.string.M032_00, R.string.M032_01, id);
                break;
            case R.id.card_TextInputLayout4:
                showAlertDialog(R.string.M033_00, R.string.M033_01, id);
                break;
            case R.id.card_TextInputLayout5:
                showAlertDialog(R.string.M034_00, R.string.M034_01, id);
                break;
            case R.id.card_TextInputLayout6:
                showAlertDialog(R.string.M035_00, R.string.M035_01, id);
                break;
        }
    }

    void showAlertDialog(@StringRes int resId, @StringRes int btnNextResId, @IdRes int id) {
        // The negative button has no text resource and an empty handler; the positive one focuses
        // the field and opens its keyboard. Every dialog on this screen uses the tag dialog.
        CommonDialog cancelDialog = new CommonDialog.Builder(this)
                .setMessage(resId)
                .setNegativeButton(null, (dialog, which) -> {
                })
                .setPositiveButton(btnNextResId, (dialog, which) -> {
                    focusField(id);
                })
                .create();
        cancelDialog.show(getSupportFragmentManager(), "dialog");
    }

    void showAddPhotoDialog() {
        // The negative button's handler does nothing itself.
        CommonDialog cancelDialog = new CommonDialog.Builder(this)
                .setMessage(R.string.M021_00)
                .setNegativeButton(null, (dialog1, which) -> {
                })
                .setPositiveButton(R.string.M021_01, (dialog, which) -> {
                    // Confirming picks a photo.
                    pickPhoto();
                })
                .create();
        cancelDialog.show(getSupportFragmentManager(), "dialog");
    }

}
