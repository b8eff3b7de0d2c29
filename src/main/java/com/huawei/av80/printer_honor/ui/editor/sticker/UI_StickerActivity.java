/*
 * Only the constructor differs: it swaps both lists and the overlay view before the inherited
 * onCreate reads them, so the bar, selection and printing are the frame editor's.
 */
package com.huawei.av80.printer_honor.ui.editor.sticker;

import com.huawei.av80.printer_honor.R;
import com.huawei.av80.printer_honor.ui.editor.frame.UI_FrameActivity;

import java.util.ArrayList;
import java.util.Arrays;

/**
 * Sticker editor: the frame editor with stickers, put on the middle of the photo given under
 * ARG_RES_PATH; returns the edited image's path under ARG_RES_PATH.
 */
public class UI_StickerActivity extends UI_FrameActivity {

    public UI_StickerActivity() {
        frames = new ArrayList<>(Arrays.asList(R.drawable.sticker_01, R.drawable.sticker_02, R.drawable.sticker_03));
        names = new ArrayList<>(Arrays.asList(R.string.sticker_01, R.string.sticker_02, R.string.sticker_03));
        overlayId = R.id.IV_Sticker;
    }
}
