package com.huawei.av80.printer_honor.ui.editor.sticker;

import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.widget.ImageView;

import com.huawei.av80.printer_honor.R;
import com.huawei.av80.printer_honor.adapter.EditItemAdapter;
import com.huawei.av80.printer_honor.ui.BaseActivity;
import com.huawei.av80.printer_honor.ui.editor.text.HomePresenter;
import com.huawei.av80.printer_honor.ui.editor.text.PrintLauncher;

import java.util.ArrayList;
import java.util.Arrays;

/**
 * Sticker editor: puts the sticker picked in the bar on the middle of the photo given under
 * ARG_RES_PATH, and returns the edited image's path under ARG_RES_PATH.
 */
public class UI_StickerActivity extends BaseActivity implements Toolbar.OnMenuItemClickListener, EditItemAdapter.OnItemSelectedListener {

    /**
     * Sticker i has the name names.get(i).
     */
    private ArrayList<Integer> stickers = new ArrayList<>(Arrays.asList(R.drawable.sticker_01, R.drawable.sticker_02, R.drawable.sticker_03));
    private ArrayList<Integer> names = new ArrayList<>(Arrays.asList(R.string.sticker_01, R.string.sticker_02, R.string.sticker_03));

    private PrintLauncher launcher;
    private ImageView stickerView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_photo_editor);

        Toolbar toolbar = findViewById(R.id.my_toolbar);
        toolbar.inflateMenu(R.menu.menu_filter_toolbar);
        toolbar.setOnMenuItemClickListener(this);
        toolbar.setNavigationOnClickListener(v -> onBackPressed());

        stickerView = findViewById(R.id.IV_Sticker);
        launcher = new PrintLauncher(this, new HomePresenter(this), getIntent().getExtras());
        launcher.launchPrint();

        RecyclerView editorBar = findViewById(R.id.editorBar);
        editorBar.setLayoutManager(new LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false));
        EditItemAdapter adapter = new EditItemAdapter(names, stickers);
        adapter.setOnItemSelectedListener(this);
        editorBar.setAdapter(adapter);
    }

    @Override
    public boolean onMenuItemClick(MenuItem item) {
        return launcher.handleMenuItem(item.getItemId());
    }

    @Override
    public void onItemSelected(int position) {
        stickerView.setImageResource(stickers.get(position));
    }
}
