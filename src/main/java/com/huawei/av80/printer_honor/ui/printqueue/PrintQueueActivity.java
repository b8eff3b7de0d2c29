/*
 * Shows the print queue: a RecyclerView of jobs, a count/limit label, an error banner and modal
 * dialogs for printer errors. Two channels feed it: EventBus events handled in onEvent (list
 * changes, item updates, banner toggles, a return-home request) and status changes from
 * PrintQueueManager, which showQueueError turns into a dialog or banner text. Each dialog button
 * calls updateErrorView, which re-reads the manager's current status to set the banner. Both
 * subscriptions are made in onCreate and dropped in onDestroy. Leaving by back press, by event or
 * when the queue empties goes through navigateHome.
 */
package com.huawei.av80.printer_honor.ui.printqueue;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.TextView;

import com.huawei.av80.printer_honor.R;
import com.huawei.av80.printer_honor.adapter.PrintQueueAdapter;
import com.huawei.av80.printer_honor.queue.PrintQueueDef;
import com.huawei.av80.printer_honor.queue.PrintQueueHandler;
import com.huawei.av80.printer_honor.ui.BaseActivity;
import com.huawei.av80.printer_honor.ui.home.HomeActivity;
import com.huawei.av80.printer_honor.widget.CommonDialog;

import app.event.BusEvent;

import java.util.Locale;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class PrintQueueActivity extends BaseActivity {

    private RecyclerView queueView;
    private PrintQueueAdapter queueAdapter;
    private View errorView;
    private TextView errorMessageView;
    private TextView taskCountView;
    private Toolbar toolbar;
    /**
     * Kept in a field so onDestroy can remove the same lambda instance that onCreate added.
     */
    private PrintQueueManager.StatusListener queueListener;


    /**
     * setContentView must come first because every view lookup below needs the inflated layout;
     * updateErrorView and updateTaskCount then set the banner and label from current state before
     * any event arrives.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_print_queue);
        initQueueList();
        EventBus.getDefault().register(this);

        errorView = findViewById(R.id.view_error_message);
        errorMessageView = (TextView) findViewById(R.id.error_message);
        taskCountView = (TextView) findViewById(R.id.task_count);
        toolbar = (Toolbar) findViewById(R.id.my_toolbar);
        toolbar.setNavigationOnClickListener(view -> onBackPressed());

        queueListener = status -> showQueueError(status);
        PrintQueueManager.getInstance().addListener(queueListener);
        updateErrorView();
        updateTaskCount();
    }

    /**
     * Back always goes through navigateHome, which brings HomeActivity forward, rather than only
     * popping this screen.
     */
    @Override
    public void onBackPressed() {
        navigateHome();
        super.onBackPressed();
    }

    /**
     * CLEAR_TOP brings an existing HomeActivity forward and closes activities above it, NEW_TASK
     * is set alongside it, and finish closes this screen.
     */
    private void navigateHome() {
        Intent intent = new Intent();
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.setClass(this, HomeActivity.class);
        startActivity(intent);
        finish();
    }

    @Override
    protected void onPause() {
        super.onPause();
        markPaused();
    }

    @Override
    protected void onResume() {
        super.onResume();
        markResumed();
    }

    /**
     * Removing the listener stops the singleton manager, which outlives this activity, from
     * calling showQueueError on destroyed views.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        PrintQueueManager.getInstance().removeListener(queueListener);
        EventBus.getDefault().unregister(this);
    }

    /**
     * Runs right after setContentView; the adapter is given the support fragment manager.
     */
    private void initQueueList() {
        queueView = (RecyclerView) findViewById(R.id.print_queue);
        queueView.setLayoutManager(new LinearLayoutManager(this));
        queueAdapter = new PrintQueueAdapter(getSupportFragmentManager());
        queueView.setAdapter(queueAdapter);
    }

    /**
     * Runs on the main thread. 5704 refreshes the whole list and the count, then goes home if no
     * jobs remain; 39221 refreshes one row; 17185 shows or hides the banner; 328 goes home; other
     * codes are ignored.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(BusEvent event) {
        switch (event.getCode()) {
            case 328:
                navigateHome();
                break;
            case 5704:
                queueAdapter.notifyDataSetChanged();
                updateTaskCount();
                finishIfQueueEmpty();
                break;
            case 39221:
                // The data must be a boxed Integer holding the row position; any other type fails
                // the cast.
                queueAdapter.notifyItemChanged((int) event.getData());
                break;
            case 17185:
                // The data must be a Boolean: true shows the banner, false removes it from layout.
                errorView.setVisibility(((boolean) event.getData()) ? View.VISIBLE : View.GONE);
                break;
            default:
        }
    }

    /**
     * Shows the job count against PrintQueueDef.QUEUE_MAX; with 3 jobs the text is "3/" followed
     * by that limit, formatted in the default locale.
     */
    private void updateTaskCount() {
        taskCountView.setText(String.format(Locale.getDefault(),
                "%d/%d",
                PrintQueueHandler.getInstance().getPrintJobCount(),
                PrintQueueDef.QUEUE_MAX));
    }

    /**
     * With zero jobs there is nothing left to list, so the screen returns home.
     */
    private void finishIfQueueEmpty() {
        if (PrintQueueHandler.getInstance().getPrintJobCount() == 0)
            navigateHome();
    }

    /**
     * Only a CommonDialog tagged "dialog" is dismissed. dismissAllowingStateLoss avoids the
     * IllegalStateException a plain dismiss throws once the activity state has been saved.
     */
    void dismissShownDialog() {
        Fragment fragmentByTag = getSupportFragmentManager().findFragmentByTag("dialog");
        if (fragmentByTag instanceof CommonDialog) {
            CommonDialog commonDialog = (CommonDialog) fragmentByTag;
            commonDialog.dismissAllowingStateLoss();
        }
    }


    /**
     * The positive button opens a web page and then refreshes the banner; the negative button only
     * refreshes it.
     */
    void showOutOfPaperDialog() {
        dismissShownDialog();
        new CommonDialog.Builder(this)
                .setMessage(R.string.M022_00)
                .setPositiveButton(R.string.M022_02, (dialog, which) -> {
                    openProductPage();
                    updateErrorView();
                })
                .setNegativeButton(R.string.M022_01, (dialog, which) -> {
                    updateErrorView();
                })
                .create()
                .show(getSupportFragmentManager(), "dialog");
    }


    /**
     * Needs an app that handles ACTION_VIEW for web addresses; if none exists, startActivity
     * throws ActivityNotFoundException.
     */
    private void openProductPage() {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setData(Uri.parse("https://store.example/product/10086234773839.html?cid=60206"));
        startActivity(intent);
    }

    /**
     * Unlike most show methods here, this one does not dismiss an existing "dialog" first, so the
     * new dialog can appear over it.
     */
    void showLowTemperatureDialog() {
        new CommonDialog.Builder(this)
                .setMessage(R.string.M039_00)
                .setNegativeButton(R.string.M039_01, (dialog, which) -> updateErrorView())
                .create()
                .show(getSupportFragmentManager(), "dialog");
    }

    /**
     * The shared tag "dialog" lets the next show method find and replace this dialog through
     * dismissShownDialog.
     */
    void showErrorM002Dialog() {
        dismissShownDialog();
        new CommonDialog.Builder(this)
                .setMessage(R.string.M002_00)
                .setNegativeButton(R.string.M039_01, (dialog, which) -> updateErrorView())
                .create()
                .show(getSupportFragmentManager(), "dialog");
    }


    /**
     * Uses tag "dialog_invalid", so dismissShownDialog never dismisses this dialog.
     */
    void showWrongPaperDialog() {

        dismissShownDialog();
        new CommonDialog.Builder(this)
                .setMessage(R.string.M014_03)
                .setNegativeButton(R.string.M039_01, (dialog, which) -> updateErrorView())
                .create()
                .show(getSupportFragmentManager(), "dialog_invalid");
    }

    void showErrorM015Dialog() {
        dismissShownDialog();
        new CommonDialog.Builder(this)
                .setMessage(R.string.M015_00)
                .setNegativeButton(R.string.M039_01, (dialog, which) -> updateErrorView())
                .create()
                .show(getSupportFragmentManager(), "dialog");
    }

    void showErrorM008Dialog() {
        dismissShownDialog();
        new CommonDialog.Builder(this)
                .setMessage(R.string.M008_00)
                .setNegativeButton(R.string.M039_01, (dialog, which) -> updateErrorView())
                .create()
                .show(getSupportFragmentManager(), "dialog");
    }

    void showErrorM029Dialog() {
        dismissShownDialog();
        new CommonDialog.Builder(this)
                .setMessage(R.string.M029_00)
                .setNegativeButton(R.string.M039_01, (dialog, which) -> updateErrorView())
                .create()
                .show(getSupportFragmentManager(), "dialog");
    }

    /**
     * Also shown without dismissing an existing dialog first.
     */
    void showErrorM038Dialog() {
        new CommonDialog.Builder(this)
                .setMessage(R.string.M038_00)
                .setNegativeButton(R.string.M039_01, (dialog, which) -> updateErrorView())
                .create()
                .show(getSupportFragmentManager(), "dialog");
    }


    /**
     * Listener body registered with PrintQueueManager. Queue full sets the banner text directly.
     * -103 and -28 share one dialog, and each other listed negative status opens its own dialog;
     * the banner text for those is set later by updateErrorView when a dialog button is pressed. 0
     * and unlisted statuses hide the banner.
     */
    private void showQueueError(int status) {
        switch (status) {
            case PrintQueueDef.ERROR_QUEUE_FULL:
                errorView.setVisibility(View.VISIBLE);
                errorMessageView.setText(R.string.error1);
                break;
            case -103:
            case -28:
                showLowTemperatureDialog();
                break;
            case -23:
                showErrorM002Dialog();
                break;
            case -24:
                showWrongPaperDialog();
                break;
            case -25:
                showErrorM015Dialog();
                break;
            case -21:
                showErrorM008Dialog();
                break;
            case -26:
                showErrorM029Dialog();
                break;
            case -27:
                showErrorM038Dialog();
                break;
            case -20:
                showOutOfPaperDialog();
                break;
            case 0:
                errorView.setVisibility(View.GONE);
                break;
            default:
                errorView.setVisibility(View.GONE);
                break;
        }
    }

    /**
     * Makes the banner visible first, then the switch either picks its text from the manager's
     * current status or hides it again. -24 has no case here, so closing the wrong-paper dialog
     * hides the banner; status -20 shows error3.
     */
    private void updateErrorView() {
        errorView.setVisibility(View.VISIBLE);
        PrintQueueManager pmgr = PrintQueueManager.getInstance();
        int status = pmgr.getPrinterStatus();
        switch (status) {
            case PrintQueueDef.ERROR_QUEUE_FULL:
                errorMessageView.setText(R.string.error1);
                break;
            case -103:
            case -28:
                errorMessageView.setText(R.string.error8);
                break;
            case -23:
                errorMessageView.setText(R.string.error2);
                break;
            case -25:
                errorMessageView.setText(R.string.error4);
                break;
            case -21:
                errorMessageView.setText(R.string.error6);
                break;
            case -26:
                errorMessageView.setText(R.string.error7);
                break;
            case -27:
                errorMessageView.setText(R.string.error5);
                break;
            case -20:
                errorMessageView.setText(R.string.error3);
                break;
            case 0:
                errorView.setVisibility(View.GONE);
                break;
            default:
                errorView.setVisibility(View.GONE);
                break;
        }
    }
}
