/*
 * Builds a photo collage from the file paths in the "photo_path" extra and exports it to a file
 * for print preview. onCreate turns a single path into two, picks a starting layout and a style
 * listener by path count, then posts loadPieces. loadPieces loads each photo through Glide and
 * fills the puzzle view once every requested photo has arrived. The style listeners share
 * currentStyle, puzzleLayout and the loaded pieces list, and each different pick rebuilds the
 * layout from the same drawables. The toolbar check item saves the view and opens
 * PrintPreviewActivity, with the exporting flag allowing one export at a time, and onClick steps
 * the gap between pieces through four sizes.
 */
package com.huawei.av80.printer_honor.ui.collage;

import android.content.ComponentCallbacks2;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.target.SimpleTarget;
import com.bumptech.glide.request.transition.Transition;
import com.huawei.av80.printer_honor.R;
import com.huawei.av80.printer_honor.adapter.CollageAdapter;
import com.huawei.av80.printer_honor.glide.GlideApp;
import com.huawei.av80.printer_honor.util.ExportCallback;
import com.huawei.av80.printer_honor.util.Logger;
import com.huawei.av80.printer_honor.util.PuzzleLayoutFactory;
import com.huawei.av80.printer_honor.util.ViewExporter;
import com.huawei.av80.printer_honor.ui.BaseActivity;
import com.huawei.av80.printer_honor.ui.editor.printpreview.PrintPreviewActivity;
import com.huawei.av80.printer_honor.widget.CustomLinearLayoutManager;
import com.huawei.av80.printer_honor.widget.ProgressBarDialog;
import com.xiaopo.flying.puzzle.SquarePuzzleView;
import com.xiaopo.flying.puzzle.PuzzleLayout;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class CollageActivity extends BaseActivity implements Toolbar.OnMenuItemClickListener {
    private static final String TAG = "CollageActivity";

    /**
     * Paths from the intent. After onCreate a list that held one path holds two, and an empty list
     * stays empty. Its size picks the layout family in initCollageLayout and caps nothing by
     * itself; loadPieces caps the loads at the layout's area count.
     */
    private List<String> photoPaths;
    private SquarePuzzleView puzzleView;
    /**
     * Current layout. Every style change replaces it, and its area count decides how many photos
     * loadPieces loads and how many slots get a piece.
     */
    private PuzzleLayout puzzleLayout;
    CustomLinearLayoutManager layoutManager;
    /**
     * Created in initCollageLayout with the path count and given one of the five style listeners;
     * it must exist before onCreate attaches it to the RecyclerView.
     */
    private CollageAdapter adapter;

    private TextView buttonText;
    private ImageView buttonImage;
    /**
     * Gap between pieces. It only ever holds 0, 5, 10 or 15, because onClick is the only place
     * that changes it.
     */
    private int piecePadding = 0;

    /**
     * Drawables in the order their Glide loads finish, which need not be path order. loadPieces
     * fills it once, and every style listener re-adds this same list to the new layout without
     * reloading from disk.
     */
    final List<Drawable> pieces = new ArrayList<>();

    /**
     * One style index is shared by all listeners. It starts at 0, and initCollageLayout builds the
     * same layout that style 0 builds, so picking style 0 first changes nothing.
     */
    private int currentStyle = 0;

    /**
     * Order matters here: initCollageLayout must run before the puzzle view and the RecyclerView
     * take puzzleLayout and adapter, and the progress dialog is shown before loadPieces is posted
     * so the last loaded piece has a dialog to dismiss.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_collage);

        Toolbar toolbar = findViewById(R.id.my_toolbar);
        toolbar.inflateMenu(R.menu.menu_collage_toolbar);
        toolbar.setOnMenuItemClickListener(this);
        toolbar.setNavigationOnClickListener(v -> onBackPressed());
        buttonText = findViewById(R.id.button_text);
        buttonImage = findViewById(R.id.button_image);
        photoPaths = getIntent().getStringArrayListExtra("photo_path");
        // Without the extra, setup stops here: no layout, adapter or puzzle view settings are
        // applied and no photos are loaded.
        if (photoPaths == null) {
            Logger.e(TAG, "ERROR: bitmapPaint is null!!");
            return;
        }
        // A single photo is added twice so the collage has two pieces.
        if (photoPaths.size() == 1) {
            String singlePhotoPath = photoPaths.get(0);
            photoPaths.add(singlePhotoPath);
        }

        initCollageLayout();

        puzzleView = findViewById(R.id.puzzle_view);
        // The view gets the starting padding and layout while still empty; pieces arrive later
        // from loadPieces.
        puzzleView.setPiecePadding(piecePadding);
        puzzleView.setPuzzleLayout(puzzleLayout);
        puzzleView.setTouchEnable(true);
        puzzleView.setNeedDrawLine(false);
        puzzleView.setNeedDrawOuterLine(false);
        puzzleView.setLineSize(8);
        puzzleView.setLineColor(Color.WHITE);
        puzzleView.setSelectedLineColor(getColor(R.color.lightning_yellow));
        puzzleView.setAnimateDuration(150);

        RecyclerView recycleView = findViewById(R.id.recycleView);

        // The style list scrolls horizontally in a single row, not reversed.
        layoutManager = new CustomLinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false);
        recycleView.setLayoutManager(layoutManager);
        recycleView.setAdapter(adapter);
        // The tag "progressbar" is how loadPieces finds this dialog again to dismiss it.
        ProgressBarDialog dialogFragment = new ProgressBarDialog();
        dialogFragment.show(getSupportFragmentManager(), "progressbar");

        // Posting defers loadPieces until the queued message runs after the view's layout pass, so
        // the width and height used for the Glide size are normally measured values rather than 0.
        puzzleView.post(this::loadPieces);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Cleared whenever the screen comes back, for example from print preview after a
        // successful export, so the check item can export again.
        exporting = false;
    }

    @Override
    public void onTrimMemory(int level) {
        super.onTrimMemory(level);

        // When the UI is hidden, Glide's whole memory cache is dropped; the level-based trim below
        // then runs for every level, including this one.
        if (level == ComponentCallbacks2.TRIM_MEMORY_UI_HIDDEN) {
            Glide.get(this).clearMemory();
        }
        Glide.get(this).trimMemory(level);
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();

        Glide.get(this).clearMemory();
    }

    /**
     * Loads at most puzzleLayout.getAreaCount() photos. With 6 paths and 4 areas, only the first
     * 4 are loaded.
     */
    private void loadPieces() {
        int size;
        if (photoPaths.size() > puzzleLayout.getAreaCount()) {
            size = puzzleLayout.getAreaCount();
        } else {
            size = photoPaths.size();
        }

        for (int i = 0; i < size; i++) {
            // Loads an image from external storage.

            final int count = size;
            // Each photo is decoded at the puzzle view's own width and height and centre-cropped
            // to that size before it reaches the callback.
            GlideApp.with(this)
                    .asDrawable()
                    .load(Uri.fromFile(new File(photoPaths.get(i))))
                    .centerCrop()
                    .override(puzzleView.getWidth(), puzzleView.getHeight())
                    .into(new SimpleTarget<Drawable>() {
                        @Override
                        public void onLoadFailed(Drawable errorDrawable) {
                            // Without this photo the pieces are never all there: the screen
                            // closes, as other editors do on a failed load.
                            finish();
                        }

                        @Override
                        public void onResourceReady(Drawable resource, Transition<? super Drawable> transition) {
                            onDrawableReady(resource, transition);
                        }

                        // Runs once per loaded photo. Earlier calls only append; the call that
                        // brings the list to count fills the view and closes the progress dialog.
                        public void onDrawableReady(Drawable resource, Transition<? super Drawable> transition) {
                            pieces.add(resource);
                            if (pieces.size() == count) {
                                // With fewer photos than slots, pieces repeat in turn. For count 2
                                // and 3 areas the slots get pieces 0, 1, 0.
                                if (photoPaths.size() < puzzleLayout.getAreaCount()) {
                                    for (int j = 0; j < puzzleLayout.getAreaCount(); j++) {
                                        puzzleView.addPiece(pieces.get(j % count));
                                    }
                                } else {
                                    // With as many photos as slots, or more, each piece goes to
                                    // one slot; with more, loadPieces already loaded only the area
                                    // count, so the list size matches the slots.
                                    puzzleView.addDrawablePieces(pieces);
                                }
                                // dismissAllowingStateLoss lets the dialog close even if the last
                                // load finishes after the activity state has been saved.
                                ProgressBarDialog dialogFragment = (ProgressBarDialog)
                                        getSupportFragmentManager().findFragmentByTag("progressbar");
                                dialogFragment.dismissAllowingStateLoss();
                            }
                        }
                    });

        }
    }

    /**
     * Picks the listener and starting layout by path count: 2, 3, 4 and 5 each have their own
     * listener, and any other count, such as 6 or 0, uses morePhotoListener. A count of 1 never
     * arrives here, because onCreate has already doubled that path. The adapter learns the count
     * too, so the style list matches the listener.
     */
    private void initCollageLayout() {
        adapter = new CollageAdapter(photoPaths.size());

        if (photoPaths.size() == 2) {
            adapter.setOnCollageSelectedListener(twoPhotoListener);
            puzzleLayout = PuzzleLayoutFactory.create(1, photoPaths.size(), 0);
        } else if (photoPaths.size() == 3) {
            adapter.setOnCollageSelectedListener(threePhotoListener);
            puzzleLayout = PuzzleLayoutFactory.create(1, photoPaths.size(), 3);
        } else if (photoPaths.size() == 4) {
            adapter.setOnCollageSelectedListener(fourPhotoListener);
            puzzleLayout = PuzzleLayoutFactory.create(1, photoPaths.size(), 2);

        } else if (photoPaths.size() == 5) {
            adapter.setOnCollageSelectedListener(fivePhotoListener);
            puzzleLayout = PuzzleLayoutFactory.create(1, photoPaths.size(), 17);

        } else {
            adapter.setOnCollageSelectedListener(morePhotoListener);
            puzzleLayout = PuzzleLayoutFactory.create(1, photoPaths.size(), 0);
        }
    }

    /**
     * All five listeners follow one pattern: a repeated pick returns at once; otherwise the style
     * is stored, a new layout is built for the path count, set on the view, the loaded pieces are
     * re-added and one flag setter is called. A style with no case still updates currentStyle but
     * leaves the layout as it was. For two photos, styles 0 to 5 use only third arguments 0 and 1
     * and differ in which setter runs and with what value.
     */
    private CollageAdapter.OnCollageSelectedListener twoPhotoListener = style -> {
        if (currentStyle == style) return;
        currentStyle = style;
        switch (currentStyle) {
            case 0:
                puzzleLayout = PuzzleLayoutFactory.create(1, photoPaths.size(), 0);
                puzzleView.setPuzzleLayout(puzzleLayout);
                // The drawables already in pieces are reused, so changing style needs no new Glide
                // load.
                puzzleView.addDrawablePieces(pieces);
                puzzleView.set2to3(false);
                break;
            case 1:
                puzzleLayout = PuzzleLayoutFactory.create(1, photoPaths.size(), 1);
                puzzleView.setPuzzleLayout(puzzleLayout);
                puzzleView.addDrawablePieces(pieces);
                puzzleView.set3to2(false);
                break;
            case 2:
                puzzleLayout = PuzzleLayoutFactory.create(1, photoPaths.size(), 1);
                puzzleView.setPuzzleLayout(puzzleLayout);
                puzzleView.addDrawablePieces(pieces);
                puzzleView.set2to3(false);
                break;
            case 3:
                puzzleLayout = PuzzleLayoutFactory.create(1, photoPaths.size(), 0);
                puzzleView.setPuzzleLayout(puzzleLayout);
                puzzleView.addDrawablePieces(pieces);
                puzzleView.set3to2(false);
                break;
            case 4:
                puzzleLayout = PuzzleLayoutFactory.create(1, photoPaths.size(), 0);
                puzzleView.setPuzzleLayout(puzzleLayout);
                puzzleView.addDrawablePieces(pieces);
                puzzleView.set2to3(true);
                break;
            case 5:
                puzzleLayout = PuzzleLayoutFactory.create(1, photoPaths.size(), 1);
                puzzleView.setPuzzleLayout(puzzleLayout);
                puzzleView.addDrawablePieces(pieces);
                puzzleView.set2to3(true);
                break;
        }
    };

    /**
     * Styles 0 to 6 for three photos, built from third arguments 0, 1, 3, 5 and 6. Style 4 builds
     * the same layout as style 0 but passes true to set2to3, and style 3 does the same for style
     * 1's layout. Case 6 is last, so falling out of the switch ends it.
     */
    private CollageAdapter.OnCollageSelectedListener threePhotoListener = style -> {
        if (currentStyle == style) return;
        currentStyle = style;
        switch (currentStyle) {
            case 0:
                puzzleLayout = PuzzleLayoutFactory.create(1, photoPaths.size(), 3);
                puzzleView.setPuzzleLayout(puzzleLayout);
                puzzleView.addDrawablePieces(pieces);
                puzzleView.set2to3(false);
                break;
            case 1:
                puzzleLayout = PuzzleLayoutFactory.create(1, photoPaths.size(), 5);
                puzzleView.setPuzzleLayout(puzzleLayout);
                puzzleView.addDrawablePieces(pieces);
                puzzleView.set2to3(false);
                break;
            case 2:
                puzzleLayout = PuzzleLayoutFactory.create(1, photoPaths.size(), 0);
                puzzleView.setPuzzleLayout(puzzleLayout);
                puzzleView.addDrawablePieces(pieces);
                puzzleView.set2to3(false);
                break;
            case 3:
                puzzleLayout = PuzzleLayoutFactory.create(1, photoPaths.size(), 5);
                puzzleView.setPuzzleLayout(puzzleLayout);
                puzzleView.addDrawablePieces(pieces);
                puzzleView.set2to3(true);
                break;
            case 4:
                puzzleLayout = PuzzleLayoutFactory.create(1, photoPaths.size(), 3);
                puzzleView.setPuzzleLayout(puzzleLayout);
                puzzleView.addDrawablePieces(pieces);
                puzzleView.set2to3(true);
                break;
            case 5:
                puzzleLayout = PuzzleLayoutFactory.create(1, photoPaths.size(), 6);
                puzzleView.setPuzzleLayout(puzzleLayout);
                puzzleView.addDrawablePieces(pieces);
                puzzleView.set3to2(false);
                break;
            case 6:
                puzzleLayout = PuzzleLayoutFactory.create(1, photoPaths.size(), 1);
                puzzleView.setPuzzleLayout(puzzleLayout);
                puzzleView.addDrawablePieces(pieces);
                puzzleView.set3to2(false);
        }
    };

    /**
     * Styles 0 to 7 for four photos, built from third arguments 2, 6 and 8 only, each paired with
     * a different setter call; for example styles 0 and 1 both use 2, one calling set2to3(false)
     * and the other set3to2(false).
     */
    private CollageAdapter.OnCollageSelectedListener fourPhotoListener = style -> {
        if (currentStyle == style) return;
        currentStyle = style;
        switch (currentStyle) {
            case 0:
                puzzleLayout = PuzzleLayoutFactory.create(1, photoPaths.size(), 2);
                puzzleView.setPuzzleLayout(puzzleLayout);
                puzzleView.addDrawablePieces(pieces);
                puzzleView.set2to3(false);
                break;
            case 1:
                puzzleLayout = PuzzleLayoutFactory.create(1, photoPaths.size(), 2);
                puzzleView.setPuzzleLayout(puzzleLayout);
                puzzleView.addDrawablePieces(pieces);
                puzzleView.set3to2(false);
                break;
            case 2:
                puzzleLayout = PuzzleLayoutFactory.create(1, photoPaths.size(), 6);
                puzzleView.setPuzzleLayout(puzzleLayout);
                puzzleView.addDrawablePieces(pieces);
                puzzleView.set2to3(false);
                break;
            case 3:
                puzzleLayout = PuzzleLayoutFactory.create(1, photoPaths.size(), 6);
                puzzleView.setPuzzleLayout(puzzleLayout);
                puzzleView.addDrawablePieces(pieces);
                puzzleView.set3to2(false);
                break;
            case 4:
                puzzleLayout = PuzzleLayoutFactory.create(1, photoPaths.size(), 8);
                puzzleView.setPuzzleLayout(puzzleLayout);
                puzzleView.addDrawablePieces(pieces);
                puzzleView.set2to3(false);
                break;
            case 5:
                puzzleLayout = PuzzleLayoutFactory.create(1, photoPaths.size(), 2);
                puzzleView.setPuzzleLayout(puzzleLayout);
                puzzleView.addDrawablePieces(pieces);
                puzzleView.set2to3(true);
                break;
            case 6:
                puzzleLayout = PuzzleLayoutFactory.create(1, photoPaths.size(), 8);
                puzzleView.setPuzzleLayout(puzzleLayout);
                puzzleView.addDrawablePieces(pieces);
                puzzleView.set2to3(true);
                break;
            case 7:
                puzzleLayout = PuzzleLayoutFactory.create(1, photoPaths.size(), 6);
                puzzleView.setPuzzleLayout(puzzleLayout);
                puzzleView.addDrawablePieces(pieces);
                puzzleView.set2to3(true);
        }
    };

    /**
     * Styles 0 to 6 for five photos. Every style has its own third argument, from 17 to 23, so
     * unlike the other listeners no two styles here build the same layout.
     */
    private CollageAdapter.OnCollageSelectedListener fivePhotoListener = style -> {
        if (currentStyle == style) return;
        currentStyle = style;
        switch (currentStyle) {
            case 0:
                puzzleLayout = PuzzleLayoutFactory.create(1, photoPaths.size(), 17);
                puzzleView.setPuzzleLayout(puzzleLayout);
                puzzleView.addDrawablePieces(pieces);
                puzzleView.set2to3(false);
                break;
            case 1:
                puzzleLayout = PuzzleLayoutFactory.create(1, photoPaths.size(), 18);
                puzzleView.setPuzzleLayout(puzzleLayout);
                puzzleView.addDrawablePieces(pieces);
                puzzleView.set2to3(false);
                break;
            case 2:
                puzzleLayout = PuzzleLayoutFactory.create(1, photoPaths.size(), 19);
                puzzleView.setPuzzleLayout(puzzleLayout);
                puzzleView.addDrawablePieces(pieces);
                puzzleView.set2to3(false);
                break;
            case 3:
                puzzleLayout = PuzzleLayoutFactory.create(1, photoPaths.size(), 22);
                puzzleView.setPuzzleLayout(puzzleLayout);
                puzzleView.addDrawablePieces(pieces);
                puzzleView.set2to3(true);
                break;
            case 4:
                puzzleLayout = PuzzleLayoutFactory.create(1, photoPaths.size(), 20);
                puzzleView.setPuzzleLayout(puzzleLayout);
                puzzleView.addDrawablePieces(pieces);
                puzzleView.set2to3(true);
                break;
            case 5:
                puzzleLayout = PuzzleLayoutFactory.create(1, photoPaths.size(), 21);
                puzzleView.setPuzzleLayout(puzzleLayout);
                puzzleView.addDrawablePieces(pieces);
                puzzleView.set2to3(true);
                break;
            case 6:
                puzzleLayout = PuzzleLayoutFactory.create(1, photoPaths.size(), 23);
                puzzleView.setPuzzleLayout(puzzleLayout);
                puzzleView.addDrawablePieces(pieces);
                puzzleView.set3to2(false);
                break;
        }
    };

    /**
     * Used for every count other than 2 to 5. Styles 0 to 5 reuse third arguments 0, 1 and 13: the
     * first three call set2to3(false), the last three set2to3(true) with the same arguments in the
     * same order.
     */
    private CollageAdapter.OnCollageSelectedListener morePhotoListener = style -> {
        if (currentStyle == style) return;
        currentStyle = style;
        switch (currentStyle) {
            case 0:
                puzzleLayout = PuzzleLayoutFactory.create(1, photoPaths.size(), 0);
                puzzleView.setPuzzleLayout(puzzleLayout);
                puzzleView.addDrawablePieces(pieces);
                puzzleView.set2to3(false);
                break;
            case 1:
                puzzleLayout = PuzzleLayoutFactory.create(1, photoPaths.size(), 1);
                puzzleView.setPuzzleLayout(puzzleLayout);
                puzzleView.addDrawablePieces(pieces);
                puzzleView.set2to3(false);
                break;
            case 2:
                puzzleLayout = PuzzleLayoutFactory.create(1, photoPaths.size(), 13);
                puzzleView.setPuzzleLayout(puzzleLayout);
                puzzleView.addDrawablePieces(pieces);
                puzzleView.set2to3(false);
                break;
            case 3:
                puzzleLayout = PuzzleLayoutFactory.create(1, photoPaths.size(), 1);
                puzzleView.setPuzzleLayout(puzzleLayout);
                puzzleView.addDrawablePieces(pieces);
                puzzleView.set2to3(true);
                break;
            case 4:
                puzzleLayout = PuzzleLayoutFactory.create(1, photoPaths.size(), 0);
                puzzleView.setPuzzleLayout(puzzleLayout);
                puzzleView.addDrawablePieces(pieces);
                puzzleView.set2to3(true);
                break;
            case 5:
                puzzleLayout = PuzzleLayoutFactory.create(1, photoPaths.size(), 13);
                puzzleView.setPuzzleLayout(puzzleLayout);
                puzzleView.addDrawablePieces(pieces);
                puzzleView.set2to3(true);
                break;
        }
    };

    /**
     * Guards the check item. After a successful export it stays true until the activity resumes,
     * so further taps do nothing while print preview opens.
     */
    private boolean exporting = false;

    @Override
    public boolean onMenuItemClick(MenuItem item) {
        if (item.getItemId() == R.id.check) {
            // Taps are ignored while a piece is being handled or an earlier export is still running.
            if (puzzleView.isHandlingPiece() || exporting) {
                return true;
            }

            // Set before saving so that repeated taps start only one export. onResume or a failed
            // save clears it.
            exporting = true;
            // The output file comes from ViewExporter, and its path goes to print preview as
            // ARG_RES_PATH only after the view has been written to it.
            File file = ViewExporter.createOutputFile(this);
            ViewExporter.saveView(puzzleView, file, 100, new ExportCallback() {
                @Override
                public void onSuccess() {
                    Intent intent = new Intent(CollageActivity.this, PrintPreviewActivity.class);
                    intent.putExtra("ARG_RES_PATH", file.getPath());
                    startActivity(intent);
                }

                @Override
                public void onFailure() {
                    // Nothing was exported, so the check item may export again.
                    exporting = false;
                }
            });
            return true;
        }

        return false;
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Each tap moves the gap one step, 0 to 5 to 10 to 15 and back to 0, updating the border icon,
     * the label and the puzzle view together. The default branch is never reached, since
     * piecePadding only holds these four values.
     */
    public void onClick(View view){
        Logger.d(TAG,"Button click");
        switch(piecePadding){
            case 0:
                piecePadding = 5;
                buttonImage.setImageResource(R.drawable.gallery_collage_border_s);
                buttonText.setText(R.string.C06007_02);
                puzzleView.setPiecePadding(piecePadding);
                break;
            case 5:
                piecePadding = 10;
                buttonImage.setImageResource(R.drawable.gallery_collage_border_m);
                buttonText.setText(R.string.C06007_03);
                puzzleView.setPiecePadding(piecePadding);
                break;
            case 10:
                piecePadding = 15;
                buttonImage.setImageResource(R.drawable.gallery_collage_border_l);
                buttonText.setText(R.string.C06007_04);
                puzzleView.setPiecePadding(piecePadding);
                break;
            case 15:
                piecePadding = 0;
                buttonImage.setImageResource(R.drawable.gallery_collage_border_no);
                buttonText.setText(R.string.C06007_01);
                puzzleView.setPiecePadding(piecePadding);
                break;
            default:
                break;
        }
    }
}
