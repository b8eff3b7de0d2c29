/*
 * Keeps one process-wide print job and the extras waiting for the next screen, and picks the
 * activity each start opens from the job's target and print type. addJob must come before start,
 * because start reads the job's target and print type. A screen calls setArguments and then start
 * to hand its result to the next screen. start clears the arguments once it has used them, so they
 * reach exactly one screen.
 */
package com.huawei.av80.printer_honor.util.job;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

/**
 * Routes the current print flow from screen to screen. Each screen hands its result on with
 * setArguments and start; start opens the next screen with those arguments as extras: from any
 * other screen the job's target (the gallery), from the target the editor the print type calls
 * for. Both hops are started for a result under the target's request code (the hash of its class
 * name masked to 16 bits, the same in every process), so a result travels back through the
 * gallery to the screen that began the flow.
 * The editors are named by class name, so the router does not depend on the screens it opens.
 */
public class PrintJobManager {

    /**
     * Created lazily by getInstance, which is synchronized so that two threads calling it at once
     * cannot each create an instance.
     */
    private static PrintJobManager instance;

    private PrintJob job;
    /**
     * Extras for the next start only; null means the next screen is opened with no extras.
     */
    private Bundle arguments;

    public static synchronized PrintJobManager getInstance() {
        if (instance == null) {
            instance = new PrintJobManager();
        }
        return instance;
    }

    /**
     * The new job replaces the current one, and arguments left from an earlier flow are dropped.
     */
    public void addJob(PrintJob job) {
        this.job = job;
        // Without this, extras set during a flow that was abandoned would be passed to the first
        // screen of the new job.
        this.arguments = null;
    }

    /**
     * Extras for the screen the next start opens; start uses them once.
     */
    public void setArguments(Bundle arguments) {
        this.arguments = arguments;
    }

    public void start(Activity activity) {
        Class<?> target = job.getTargetActivity();
        // From the target activity the print type picks the editor: for example, type 3 opens
        // CardCropActivity. From any other activity the target itself opens. Classes are compared
        // exactly, so a subclass of the target counts as another screen.
        String next = activity.getClass() == target ? nextScreen(job.getPrintType()) : target.getName();
        // With an unknown print type nothing is started, and the pending arguments stay set for a
        // later start.
        if (next == null) {
            return;
        }
        // The class is named by string within the calling activity's package, so a renamed editor
        // class has to be renamed here too.
        Intent intent = new Intent().setClassName(activity, next);
        if (arguments != null) {
            intent.putExtras(arguments);
            // Cleared after use, so a second start without a new setArguments opens its screen
            // with no extras.
            arguments = null;
        }
        // The mask keeps the low 16 bits, so the request code is always between 0 and 65535 and
        // never negative, even when hashCode is.
        activity.startActivityForResult(intent, target.getName().hashCode() & 0xFFFF);
    }

    /**
     * The current job; its getPrintType is the flow's print type.
     */
    public PrintJob getJob() {
        return job;
    }

    /**
     * Maps print types 1 to 4 to the editor class names; any other value returns null, and start
     * then does nothing.
     */
    private static String nextScreen(int printType) {
        switch (printType) {
            case 1:
                return "com.huawei.av80.printer_honor.ui.editor.galleryprint.GalleryPrintActivity";
            case 2:
                return "com.huawei.av80.printer_honor.ui.credentials.ideditview.IdEditViewActivity";
            case 3:
                return "com.huawei.av80.printer_honor.ui.businesscard.crop.CardCropActivity";
            case 4:
                return "com.huawei.av80.printer_honor.ui.collage.CollageActivity";
            default:
                return null;
        }
    }
}
