/*
 * Runs a two-step credentials flow through PrintJobManager. The job's first screen is a local
 * Gallery activity, started from a plain activity; the manager is then started again from the
 * gallery to reach the ID editor. The test checks that each start hands on only the arguments set
 * just before it, and that both launches use the same request code.
 */
package com.huawei.av80.printer_honor.util.job;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Bundle;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class PrintJobManagerTest {

    /** Stands for the gallery, the first screen of a flow. */
    public static class Gallery extends Activity {
    }

    @Test
    public void credentialsFlowOpensGalleryThenIdEditorWithTheHandedOnExtras() {
        // Masking with 0xFFFF keeps the low 16 bits of the class name's hash, so the expected code
        // lies between 0 and 65535.
        int requestCode = Gallery.class.getName().hashCode() & 0xFFFF;
        PrintJobManager manager = PrintJobManager.getInstance();
        // Print type 2 with Gallery as the target; the assertions show IdEditViewActivity as the
        // step after it.
        manager.addJob(new PrintJob.Builder().setPrintType(2).setTargetActivity(Gallery.class).build());
        Bundle args = new Bundle();
        args.putInt("ARG_GALLERY_MODE", 0);
        manager.setArguments(args);

        Activity home = Robolectric.buildActivity(Activity.class).get();
        manager.start(home);
        ShadowActivity.IntentForResult first = shadowOf(home).getNextStartedActivityForResult();
        assertEquals(Gallery.class.getName(), first.intent.getComponent().getClassName());
        assertEquals(0, first.intent.getIntExtra("ARG_GALLERY_MODE", -1));
        assertEquals(requestCode, first.requestCode);

        Activity gallery = Robolectric.buildActivity(Gallery.class).get();
        Bundle picked = new Bundle();
        picked.putString("ARG_RES_PATH", "/cache/TempPhoto.tmp");
        // New arguments replace the earlier bundle, so ARG_GALLERY_MODE is not carried to the
        // second screen.
        manager.setArguments(picked);
        manager.start(gallery);
        ShadowActivity.IntentForResult second = shadowOf(gallery).getNextStartedActivityForResult();
        Intent intent = second.intent;
        assertEquals("com.huawei.av80.printer_honor.ui.credentials.ideditview.IdEditViewActivity",
                intent.getComponent().getClassName());
        assertEquals("/cache/TempPhoto.tmp", intent.getStringExtra("ARG_RES_PATH"));
        assertFalse(intent.hasExtra("ARG_GALLERY_MODE"));
        // The second launch reuses the request code derived from Gallery, not one derived from the
        // editor.
        assertEquals(requestCode, second.requestCode);
    }
}
