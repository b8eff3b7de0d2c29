/*
 * Sets up the screen for typing text onto a photo. A PrintLauncher built from this activity, a new
 * EditorCanvas and the intent's extras handles the image, the toolbar menu and back navigation. A
 * FontPickerFragment panel reports font and colour picks back here, and each pick restyles the
 * visible text field.
 */
package com.huawei.av80.printer_honor.ui.editor.text;

import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;

import com.huawei.av80.printer_honor.R;
import com.huawei.av80.printer_honor.ui.BaseActivity;

import team.uptech.motionviews.utils.FontProvider;

/**
 * Text editor: puts a line of text, in the font and colour picked in the panel, on the photo
 * given under ARG_RES_PATH, and returns the edited image's path under ARG_RES_PATH.
 */
public class UI_TextActivity extends BaseActivity implements Toolbar.OnMenuItemClickListener, FontPickerFragment.PanelListener {

    private PrintLauncher launcher;
    private EditText textView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_photo_editor);

        // The launcher is assigned before the navigation lambda is set; the lambda reads the field
        // when the button is tapped.
        launcher = new PrintLauncher(this, new EditorCanvas(this), getIntent().getExtras());
        Toolbar toolbar = findViewById(R.id.my_toolbar);
        toolbar.inflateMenu(R.menu.menu_filter_toolbar);
        toolbar.setOnMenuItemClickListener(this);
        toolbar.setNavigationOnClickListener(v -> launcher.exitEditor());

        textView = findViewById(R.id.ET_Text);
        textView.setVisibility(View.VISIBLE);
        launcher.launchPrint();

        FontPickerFragment panel = new FontPickerFragment();
        panel.setSelectionListener(this);
        // The listener is set before the panel is added, so the panel's first pick already reaches
        // this activity.
        getSupportFragmentManager().beginTransaction().add(R.id.FL_Fragment_Container, panel).commit();
    }

    @Override
    public boolean onMenuItemClick(MenuItem item) {
        // The cursor is not part of the saved image.
        textView.setCursorVisible(false);
        // Whether the click counts as handled is decided by the launcher, from the item id alone.
        return launcher.handleMenuItem(item.getItemId());
    }

    @Override
    public void onFontSelected(int pos, String fontname) {
        // Each pick builds a new FontProvider and looks the typeface up by the panel's font name.
        textView.setTypeface(new FontProvider(getResources()).getTypeface(fontname));
    }

    @Override
    public void onColorChanged(int colorCode) {
        // colorCode is a packed colour int, applied as is to the text.
        textView.setTextColor(colorCode);
    }
}
