package com.huawei.av80.printer_honor.ui.editor.galleryprint;

import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Looper;
import android.support.v7.widget.Toolbar;

import com.huawei.av80.printer_honor.R;
import com.huawei.av80.printer_honor.queue.PrintQueueHandler;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowStatFs;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;

import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class GalleryPrintActivityTest {

    private File photo(int w, int h) throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        File file = new File(app.getExternalCacheDir(), "TempPhoto.tmp");
        Bitmap bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(0xFF3366CC);
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        return file;
    }

    private void settle() throws Exception {
        for (int i = 0; i < 30; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(20);
        }
    }

    private void editor(GalleryPrintActivity gallery, int position, java.util.function.Consumer<android.app.Activity> action) throws Exception {
        android.support.v7.widget.RecyclerView bar = gallery.findViewById(R.id.editorBar);
        bar.getChildAt(position).performClick();
        org.robolectric.shadows.ShadowActivity.IntentForResult started = shadowOf(gallery).getNextStartedActivityForResult();
        System.out.println("editor " + position + " " + started.intent + " " + started.intent.getExtras() + " rc " + started.requestCode);
        try {
            @SuppressWarnings("unchecked")
            Class<? extends android.app.Activity> cls = (Class<? extends android.app.Activity>) Class.forName(started.intent.getComponent().getClassName());
            android.app.Activity editor = Robolectric.buildActivity(cls, started.intent).setup().get();
            settle();
            action.accept(editor);
            settle();
            System.out.println("editor " + position + " result " + shadowOf(editor).getResultCode() + " " + (shadowOf(editor).getResultIntent() == null ? null : shadowOf(editor).getResultIntent().getExtras()) + " finishing " + editor.isFinishing());
            shadowOf(gallery).receiveResult(started.intent, shadowOf(editor).getResultCode(), shadowOf(editor).getResultIntent());
            settle();
            System.out.println("editor " + position + " gallery uri " + gallery.findViewById(R.id.uCropView));
        } catch (Throwable t) {
            System.out.println("editor " + position + " FAILED " + t);
            t.printStackTrace(System.out);
        }
    }

    private static void menu(android.app.Activity a, int id) {
        ((Toolbar) a.findViewById(R.id.my_toolbar)).getMenu().performIdentifierAction(id, 0);
    }

    @Test
    public void editors() throws Exception {
        File src = photo(1200, 800);
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), GalleryPrintActivity.class).putExtra("ARG_RES_PATH", src.getPath());
        GalleryPrintActivity activity = Robolectric.buildActivity(GalleryPrintActivity.class, intent).setup().get();
        settle();
        editor(activity, 0, a -> { ((android.support.v7.widget.RecyclerView) a.findViewById(R.id.orientationBar)).getChildAt(0).performClick(); try { settle(); } catch (Exception e) {} menu(a, R.id.item_orientation); });
        editor(activity, 1, a -> { a.findViewById(R.id.rotateButton).performClick(); a.findViewById(R.id.flipButton).performClick(); menu(a, R.id.item_adjust); });
        editor(activity, 3, a -> { ((android.support.v7.widget.RecyclerView) a.findViewById(R.id.editorBar)).getChildAt(1).performClick(); menu(a, R.id.item_ok); });
        editor(activity, 4, a -> { ((android.support.v7.widget.RecyclerView) a.findViewById(R.id.editorBar)).getChildAt(2).performClick(); menu(a, R.id.item_ok); });
        editor(activity, 5, a -> { menu(a, R.id.item_ok); });
        editor(activity, 2, a -> { menu(a, R.id.item_ok); });
    }

    @Test
    public void printCropsAndQueues() throws Exception {
        File src = photo(2000, 1200);
        ShadowStatFs.registerStats(RuntimeEnvironment.getApplication().getExternalCacheDir(), 100000, 50000, 50000);
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), GalleryPrintActivity.class).putExtra("ARG_RES_PATH", src.getPath());
        GalleryPrintActivity activity = Robolectric.buildActivity(GalleryPrintActivity.class, intent).setup().get();
        settle();
        System.out.println("dialog " + activity.getSupportFragmentManager().findFragmentByTag("loadImageProgress"));
        Toolbar toolbar = activity.findViewById(R.id.my_toolbar);
        toolbar.getMenu().performIdentifierAction(R.id.item_start_print, 0);
        settle();
        System.out.println("queue " + PrintQueueHandler.getInstance().getPrintJobCount() + " finishing " + activity.isFinishing());
        if (PrintQueueHandler.getInstance().getPrintJobCount() > 0) {
            String path = PrintQueueHandler.getInstance().getPrintJob(0).getImageList().get(0).getPath();
            BitmapFactory.Options o = new BitmapFactory.Options();
            o.inJustDecodeBounds = true;
            BitmapFactory.decodeFile(path, o);
            System.out.println("job " + path + " " + o.outWidth + "x" + o.outHeight + " type " + PrintQueueHandler.getInstance().getPrintJob(0).getType() + " rep " + PrintQueueHandler.getInstance().getPrintJob(0).getRepeatNum());
        }
        System.out.println("next " + shadowOf(activity).getNextStartedActivity());
    }
}
