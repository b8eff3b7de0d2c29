/*
 * onCreate sets the photo-editor layout, builds a PrintLauncher over an EditorCanvas with the
 * intent's extras and starts it. It then fills a horizontal bar from the names and frames lists.
 * Menu taps go to the launcher, and picking a bar item shows that drawable in the overlay view.
 * Subclasses change the lists and overlay id in their constructor.
 */
package com.huawei.av80.printer_honor.ui.editor.frame;

import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.widget.ImageView;

import com.huawei.av80.printer_honor.R;
import com.huawei.av80.printer_honor.adapter.EditItemAdapter;
import com.huawei.av80.printer_honor.ui.BaseActivity;
import com.huawei.av80.printer_honor.ui.editor.text.EditorCanvas;
import com.huawei.av80.printer_honor.ui.editor.text.PrintLauncher;

import java.util.ArrayList;
import java.util.Arrays;

/**
 * Frame editor: puts the frame picked in the bar around the photo given under ARG_RES_PATH, and
 * returns the edited image's path under ARG_RES_PATH.
 */
public class UI_FrameActivity extends BaseActivity implements Toolbar.OnMenuItemClickListener, EditItemAdapter.OnItemSelectedListener {

    /**
     * Frame i has the name names.get(i); the picked one shows in the view overlayId.
     */
    protected ArrayList<Integer> frames = new ArrayList<>(Arrays.asList(R.drawable.frame_01, R.drawable.frame_02, R.drawable.frame_03));
    /**
     * Must stay the same length and order as frames, since the adapter gets both and a position
     * indexes frames.
     */
    protected ArrayList<Integer> names = new ArrayList<>(Arrays.asList(R.string.frame_01, R.string.frame_02, R.string.frame_03));

    /**
     * Read in onCreate, so a subclass must set it in its constructor.
     */
    protected int overlayId = R.id.IV_Frame;
    private PrintLauncher launcher;
    private ImageView frameView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_photo_editor);

        Toolbar toolbar = findViewById(R.id.my_toolbar);
        toolbar.inflateMenu(R.menu.menu_filter_toolbar);
        toolbar.setOnMenuItemClickListener(this);
        toolbar.setNavigationOnClickListener(v -> onBackPressed());

        frameView = findViewById(overlayId);
        // The layout must be set before EditorCanvas looks up its views.
        launcher = new PrintLauncher(this, new EditorCanvas(this), getIntent().getExtras());
        launcher.launchPrint();

        RecyclerView editorBar = findViewById(R.id.editorBar);
        editorBar.setLayoutManager(new LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false));
        EditItemAdapter adapter = new EditItemAdapter(names, frames);
        adapter.setOnItemSelectedListener(this);
        editorBar.setAdapter(adapter);
    }

    @Override
    public boolean onMenuItemClick(MenuItem item) {
        // The launcher's boolean tells the toolbar whether the tap was used.
        return launcher.handleMenuItem(item.getItemId());
    }

    @Override
    public void onItemSelected(int position) {
        // Replaces the image, so only one overlay shows at a time.
        frameView.setImageResource(frames.get(position));
    }
}
