/*
 * Renders the print queue held by the PrintQueueHandler singleton. The adapter keeps no list of
 * its own: count, view type and job data are all read by position from the handler on every call.
 * Each job's state is used as its view type, and a holder subclass is picked per state that hides
 * the views not needed for that state. Delete and retransmit taps do not change the queue here;
 * they post EventBus BusEvents carrying either the job uuid or the adapter position. While the
 * delete dialog is open, the handler's delete-pause flag and item are set.
 */
package com.huawei.av80.printer_honor.adapter;

import static com.huawei.av80.printer_honor.queue.PrintQueueDef.*;

import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.drawable.AnimationDrawable;
import android.net.Uri;
import android.support.v4.app.FragmentManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.huawei.av80.printer_honor.R;
import com.huawei.av80.printer_honor.util.Logger;
import com.huawei.av80.printer_honor.queue.PrintJob;
import com.huawei.av80.printer_honor.queue.PrintQueueHandler;
import com.huawei.av80.printer_honor.widget.CommonDialog;

import app.event.BusEvent;

import java.util.Locale;

import org.greenrobot.eventbus.EventBus;

/**
 * The type Print queue adapter.
 */
public class PrintQueueAdapter extends RecyclerView.Adapter<PrintQueueAdapter.PrintJobViewHolder> {
    /**
     * Used only to show the delete confirmation dialog from the view holders.
     */
    private FragmentManager fragmentManager;

    /**
     * Instantiates a new Print queue adapter.
     *
     * @param manager manager
     */
    public PrintQueueAdapter(FragmentManager manager) {
        this.fragmentManager = manager;
    }

    @Override
    public PrintJobViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        Logger.log("PrintQueueAdapter","onCreateViewHolder "+viewType);
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.recyclerview_print_queue_item, parent, false);
        // A state not matched by any branch below leaves holder null, and that null is what gets
        // returned.
        PrintJobViewHolder holder = null;
        // viewType is the print job state
        if (viewType == PRINT_QUEUE_STATE_PRINTING) {
            holder = new PrintingViewHolder(v);
        } else if (viewType == PRINT_QUEUE_STATE_SENDING) {
            holder = new TransmittingViewHolder(v);
        } else if (viewType == PRINT_QUEUE_STATE_WAIT_PRINT || viewType == PRINT_QUEUE_STATE_WAIT_SEND ||
                viewType == PRINT_QUEUE_STATE_SEND_DONE || viewType == PRINT_QUEUE_STATE_IDLE) {
            holder = new WaitingViewHolder(v);
        } else if (viewType == PRINT_QUEUE_STATE_OFFLINE) {
            holder = new InterruptedViewHolder(v);
        }
        return holder;
    }

    /**
     * Builds the subtitle from the state and from the job found at the same position. Waiting
     * states show 0 done out of the job's repeat count. Sending shows a fixed count. Printing
     * shows current of repeat; for example, currentNum 2 and repeatNum 3 give "(2/3)". Any other
     * state falls through to the fixed string at the end.
     */
    private String getPrintStatusText(int state, int position) {
        if (state == PRINT_QUEUE_STATE_WAIT_SEND || state == PRINT_QUEUE_STATE_IDLE)
            return String.format(Locale.getDefault(), "等待传送... (0/%d)", PrintQueueHandler.getInstance().getPrintJob(position).getRepeatNum());
        else if (state == PRINT_QUEUE_STATE_SEND_DONE || state == PRINT_QUEUE_STATE_WAIT_PRINT)
            return String.format(Locale.getDefault(), "等待打印... (0/%d)", PrintQueueHandler.getInstance().getPrintJob(position).getRepeatNum());
        else if (state == PRINT_QUEUE_STATE_SENDING)
            return "传送中... (1/5)";
        else if (state == PRINT_QUEUE_STATE_PRINTING)
            return String.format(Locale.getDefault(), "打印中... (%d/%d)", PrintQueueHandler.getInstance().getPrintJob(position).getCurrentNum(),
                    PrintQueueHandler.getInstance().getPrintJob(position).getRepeatNum());
        return "AAAAAAAAAAAAAAA";
    }

    /**
     * Maps the job type to a title string resource, and any type not listed falls back to
     * A02002_10.
     */
    private int getTypeLabelRes(int type) {
        if (type == PRINT_QUEUE_TYPE_GALLERY) return R.string.G02002_11;
        else if (type == PRINT_QUEUE_TYPE_COLLAGE) return R.string.C02002_12;
        else if (type == PRINT_QUEUE_TYPE_CARD) return R.string.B02002_14;
        else if (type == PRINT_QUEUE_TYPE_ID) return R.string.V02002_13;
        else return R.string.A02002_10;
    }

    @Override
    public void onBindViewHolder(PrintJobViewHolder holder, int position) {
        Logger.log("PrintQueueAdapter","onBindViewHolder");
        // This is the same job whose state getItemViewType returned for this position, which is
        // what decided the holder subclass being bound.
        PrintJob job = PrintQueueHandler.getInstance().getPrintJob(position);
        // The job must have at least one image.
        holder.thumbnail.setImageURI(Uri.parse(job.getImageList().get(0).getPath()));
        holder.title.setText(getTypeLabelRes(job.getType()));
        // Holders are recycled, so the uuid must be refreshed on every bind; the delete dialog
        // posts whatever uuid the holder holds when it is tapped.
        holder.setUuid(job.getUuid());
        if (holder instanceof PrintingViewHolder) {
            holder.subtitle.setText(getPrintStatusText(job.getState(),position));
        } else if (holder instanceof TransmittingViewHolder) {
            // Reset to 0 first so a recycled holder shows no earlier progress. The handler then
            // pushes later values through the listener registered below.
            holder.progressBar.setProgress(0);
            PrintQueueHandler.getInstance().setUpdateProgress(new PrintQueueHandler.UpdateProgressListener() {
                @Override
                public void update(int value) {
                    holder.progressBar.setProgress(value);
                }
            });
        } else if (holder instanceof WaitingViewHolder) {
            // Waiting rows show "0 of repeat count" text that depends on which waiting state the
            // job is in.
            holder.subtitle.setText(getPrintStatusText(job.getState(),position));
        } else if (holder instanceof InterruptedViewHolder) {
            // default text
        }
    }

    @Override
    public int getItemViewType(int position) {
        // Returning the raw job state is how onCreateViewHolder receives a state as its viewType.
        return PrintQueueHandler.getInstance().getPrintJob(position).getState();
    }

    @Override
    public int getItemCount() {
        // Row count comes straight from the handler, so it must match what getPrintJob accepts for
        // positions 0 to count minus 1.
        return PrintQueueHandler.getInstance().getPrintJobCount();
    }

    /**
     * The type Print job view holder.
     */
    class PrintJobViewHolder extends RecyclerView.ViewHolder {
        /**
         * The Thumbnail.
         */
        ImageView thumbnail;
        /**
         * The Busy image.
         */
        ImageView busyImage;
        /**
         * The Title.
         */
        TextView title;
        /**
         * The Subtitle.
         */
        TextView subtitle;
        /**
         * The Progress bar.
         */
        ProgressBar progressBar;
        /**
         * The Delete button.
         */
        ImageView deleteButton;
        /**
         * The Retransmit button.
         */
        ImageView retransmitButton;
        /**
         * The Job uuid.
         */
        String jobUuid;

        /**
         * Finds every shared view and wires both buttons. Each subclass constructor then hides the
         * views its state does not use.
         */
        private PrintJobViewHolder(View itemView) {
            super(itemView);
            thumbnail = (ImageView) itemView.findViewById(R.id.thumbnail);
            title = (TextView) itemView.findViewById(R.id.title);
            subtitle = (TextView) itemView.findViewById(R.id.subtitle);
            progressBar = (ProgressBar) itemView.findViewById(R.id.progress_bar);
            busyImage = (ImageView) itemView.findViewById(R.id.image_busy);
            setupDeleteButton();
            setupRetransmitButton();
        }

        private void setupDeleteButton() {
            deleteButton = (ImageView) itemView.findViewById(R.id.btn_delete);
            // A tap only opens the confirmation dialog; deletion happens through the dialog's
            // positive button.
            deleteButton.setOnClickListener(v -> showDeleteDialog());
        }

        private void setupRetransmitButton() {
            retransmitButton = (ImageView) itemView.findViewById(R.id.btn_retransmit);
            // Posts bus event 34661 with getAdapterPosition() as data. Whatever listens for that
            // id performs the retransmit.
            retransmitButton.setOnClickListener(v -> {
                    BusEvent busEvent = new BusEvent(34661);
                    busEvent.setData(getAdapterPosition());
                    EventBus.getDefault().post(busEvent);
            });
        }

        /**
         * Sets uuid.
         *
         * @param uuid the uuid
         */
        void setUuid(String uuid) {
            jobUuid = uuid;
        }

        /**
         * Cancel clears both delete-pause values on the handler. The delete button leaves them set
         * and posts bus event 34952 with this holder's job uuid.
         */
        private void showDeleteDialog() {
            CommonDialog dialog = new CommonDialog.Builder(itemView.getContext())
                    .setMessage("是否从打印列表中删除照片？")
                    .setNegativeButton("取消", (DialogInterface dialogInterface, int i) -> {
                            PrintQueueHandler.getInstance().setDeletePause(false);
                            PrintQueueHandler.getInstance().setDeletePauseItem("");
                    })
                    .setPositiveButton("刪除", (DialogInterface dialogInterface, int i) -> {
                            BusEvent busEvent = new BusEvent(34952);
                            busEvent.setData(jobUuid);
                            EventBus.getDefault().post(busEvent);
                    })
                    .setBottomGravity()
                    .create();
            // Both values are set before show, so the handler sees the pause and the item uuid for
            // as long as the dialog is up.
            PrintQueueHandler.getInstance().setDeletePause(true);
            PrintQueueHandler.getInstance().setDeletePauseItem(jobUuid);
            dialog.show(fragmentManager, "dialog");
        }
    }

    private class PrintingViewHolder extends PrintJobViewHolder {
        private PrintingViewHolder(View itemView) {
            super(itemView);
            // Printing view holder should cancel all buttons' appearances
            deleteButton.setVisibility(View.INVISIBLE);
            retransmitButton.setVisibility(View.INVISIBLE);
            progressBar.setVisibility(View.INVISIBLE);

             ((AnimationDrawable) busyImage.getDrawable()).start();
        }
    }

    private class TransmittingViewHolder extends PrintJobViewHolder {
        /**
         * Only the thumbnail, title, delete button and progress bar stay visible for a job being
         * sent.
         */
        private TransmittingViewHolder(View itemView) {
            super(itemView);
            // Transmitting view holder hides the subtitle, busy image and retransmit button
            subtitle.setVisibility(View.INVISIBLE);
            busyImage.setVisibility(View.INVISIBLE);
            retransmitButton.setVisibility(View.INVISIBLE);
        }
    }

    private class WaitingViewHolder extends PrintJobViewHolder {
        private WaitingViewHolder(View itemView) {
            super(itemView);
            // Waiting printing view holder should cancel Progress bar' appearances, and busy image
            progressBar.setVisibility(View.INVISIBLE);
            busyImage.setVisibility(View.INVISIBLE);
            retransmitButton.setVisibility(View.INVISIBLE);
        }
    }

    private class InterruptedViewHolder extends PrintJobViewHolder {
        private InterruptedViewHolder(View itemView) {
            super(itemView);
            // Interrupted view holder
            title.setTextColor(Color.parseColor("#9b9b9b"));
            busyImage.setVisibility(View.INVISIBLE);
            progressBar.setVisibility(View.INVISIBLE);
            subtitle.setText("打印中断，点击重新传送");
        }
    }
}
