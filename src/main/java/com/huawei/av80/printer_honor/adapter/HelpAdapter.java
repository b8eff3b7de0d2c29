/*
 * Shows a collapsible help list in a RecyclerView. The titles, contents and expanded lists hold
 * parallel entries indexed by position, all filled once in the constructor. Tapping a row toggles
 * its ExpandableLinearLayout, and the layout's pre-open and pre-close callbacks record the new
 * state in expanded and rotate the arrow. onBindViewHolder reads that state back, so a rebound row
 * starts open. Position 5 gets a second layout with an extra text line, and positions 1, 5 and 13
 * get an illustration.
 */
package com.huawei.av80.printer_honor.adapter;

import android.animation.ObjectAnimator;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.github.aakira.expandablelayout.ExpandableLinearLayout;
import com.github.aakira.expandablelayout.ExpandableLayoutListenerAdapter;
import com.github.aakira.expandablelayout.Utils;
import com.huawei.av80.printer_honor.R;
import com.huawei.av80.printer_honor.density.DensityUtil;

import java.util.ArrayList;

public class HelpAdapter extends RecyclerView.Adapter<HelpAdapter.HelpViewHolder> {
    /**
     * These three lists are index-aligned, and the size of titles is the item count.
     */
    private ArrayList<String> titles = new ArrayList<>();
    private ArrayList<String> contents = new ArrayList<>();
    private ArrayList<Boolean> expanded = new ArrayList<>();

    public HelpAdapter() {
        titles.add(0,"如何添加打印机？");
        titles.add(1,"如何装相纸？");
        titles.add(2,"若手机无法连上打印机");
        titles.add(3,"如何解绑打印机？");
        titles.add(4,"若打印机无反应");
        titles.add(5,"如何升级打印机？");
        titles.add(6,"如何充电？");
        titles.add(7,"一包相纸包含多少张相纸？");
        titles.add(8,"蓝卡的作用");
        titles.add(9,"如何选择相纸？");
        titles.add(10,"相纸存储");
        titles.add(11,"冷却");
        titles.add(12,"相纸可以重复使用吗？");
        titles.add(13,"卡纸了怎么办？");
        titles.add(14,"如何使用AR功能？");

        // This list must have as many entries as titles, since onBindViewHolder reads both by the
        // same position.
        contents.add(0,"1.\t在APP主页或菜单「我的打印机」页面，点击“添加打印机”。\n" +
                "2.\t根据提示连接打印机。\n" +
                "备注：首次连接请务必在点击配对后10秒内短按电源键进行连接确认。");
        contents.add(1,"1.\t打开后盖。\n" +
                "2.\t取出 1 包相纸并将里面的蓝色卡片及相纸按照图示一起放入打印机中。\n" +
                "请一次只放 1 包纸（10 张相纸+ 1 张蓝卡），且带文字面务必朝下。\n" +
                "3.\t关闭后盖。");
        contents.add(2,"1.\t请确认手机的蓝牙是否已开启。\n" +
                "2.\t退出APP，再重新打开APP进行连接。\n" +
                "3.\t重启打印机再尝试重新连接。");
        contents.add(3,"1.\t已连接到打印机。\n" +
                "2.\t菜单「我的打印机」页面，点击“解除配对”按钮。");
        contents.add(4,"1.\t退出APP，再次打开APP进行连接。\n" +
                "2.\t长按打印机电源键8~10秒，强制关闭打印机，再次长按电源键3秒启动打印机进行连接。");
        contents.add(5,"1.\t进入「我的打印机」页面后，若「检查更新」旁出现一个小红点，表示打印机有新版本可更新。\n" +
                "2.\t点击检查更新进行升级固件。");
        contents.add(6,"1.\t将Micro USB线与电源连接，另一端插入打印机后方的电源接口。\n" +
                "红灯长亮，表示正在充电中。\n" +
                "绿灯长亮，表示充电完成，5分钟后充电指示灯自动熄灭。");
        contents.add(7,"一包相纸包含10 张相纸+ 1 张蓝卡。");
        contents.add(8,"蓝卡用于颜色校正和清洁打印头，打印时蓝卡会先吐出，然后才打印相应的照片。如果发现打印质量问题，可使用蓝卡再次装入进行微调。\n" +
                "备注：在装入每包相纸时请务必把蓝卡和相纸一并放入相纸盒，并确保蓝色卡片带文字面朝下。");
        contents.add(9,"请使用Acme打印机正品Zink相纸。Zink相纸品牌种类繁多，但我们推荐使用Acme 品牌Zink相纸以获取优质效果。");
        contents.add(10,"1.\t一包相纸拆开后请尽快使用。\n" +
                "2.\t请将相纸存放在阴凉、干燥处，避免与水接触。\n" +
                "3.\t请勿折叠或损坏相纸。");
        contents.add(11,
                "打印机是通过打印头高温激活相纸中的隐藏墨水，如果长时间连续不断的进行打印，会使打印头温度过高，这样需要花很长时间才能冷却下来。因此请在两次打印作业之间，让您的打印机休息一下。");
        contents.add(12,
                "不可以。\n打印好的照片不可以重复使用。若强行使用，可能造成机芯永久性伤害。");
        contents.add(13,
                "1.\t长按电源键3秒关机并重启打印机。\n2.\t打印机会自动将卡住的纸退出。\n"
            +"\n请注意，退出后的纸不可重复使用。若强行使用，可能造成机芯永久性伤害。");
        contents.add(14,
                "1.\t点击AR打印，在图库中选择需要打印的视频。\n"
            +"2.\t选择想打印的精彩瞬间，APP会自动帮您截取AR照片相邻的5~15秒视频。\n"
            +"3.\t打印出AR照片。\n"
            +"4.\t点击APP主页的“AR扫描”，扫描打印出的AR照片，即可观赏AR视频。");

        // getItemCount reads titles, so this adds one collapsed flag per title and has to run
        // after titles is filled.
        for (int i = 0; i < getItemCount(); i++) {
            expanded.add(false);
        }
    }

    @Override
    public HelpViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // viewType comes from getItemViewType: 1 for ordinary rows, while anything else (only 2,
        // at position 5) gets the layout with the content2 view and a HelpWideViewHolder.
        if (viewType == 1) {
            View view = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.recyclerview_expandable_item, parent, false);
            return new HelpViewHolder(view);
        } else {
            View view = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.recyclerview_expandable_item2, parent, false);
            return new HelpWideViewHolder(view);
        }
    }

    @Override
    public void onBindViewHolder(final HelpViewHolder holder, final int position) {
        // Keeping holders out of recycling ties each view's expand state and arrow rotation to the
        // row it was bound to.
        holder.setIsRecyclable(false);
        holder.contentView.setText(contents.get(position));
        holder.titleView.setText(titles.get(position));
        // Only an open state is applied here, so a false flag leaves the layout as it was
        // inflated.
        holder.setExpanded(expanded.get(position));
        // The instanceof check guards the cast; position 5 is the only one created as
        // HelpWideViewHolder.
        if (holder instanceof HelpWideViewHolder && position == 5){
            ((HelpWideViewHolder)holder).contentTwoView.setText("若升级失败，请依上述步骤再试一次。");
        }

        // The final branch sets resource 0, so rows without an illustration show no image.
        if (position == 1){
            holder.contentImage.setImageResource(R.drawable.p1);
        }else if(position == 5){
            holder.contentImage.setImageResource(R.drawable.p2);
        }else if (position == 13){
            holder.contentImage.setImageResource(R.drawable.p3);
        }else{
            holder.contentImage.setImageResource(0);
        }
    }

    @Override
    public int getItemCount() {
        return titles.size();
    }

    // Position 5 uses the layout with an extra text line
    @Override
    public int getItemViewType(int position) {
        if (position == 5){
            return 2;
        }
        return 1;
    }

    class HelpViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        ExpandableLinearLayout expandableLayout;
        ImageView expandArrow;
        TextView titleView;
        TextView contentView;
        ImageView contentImage;

        HelpViewHolder(View view) {
            super(view);
            setIsRecyclable(false);
            view.setOnClickListener(this);
            titleView = (TextView) view.findViewById(R.id.title);
            contentView = (TextView) view.findViewById(R.id.content);
            contentImage = (ImageView) view.findViewById(R.id.content_img);
            // Text size follows screen width. On a 1080-pixel-wide screen the title uses 1080/22 =
            // 49 pixels (integer division) and the content uses 1080/25 = 43, each converted to
            // dp.
            titleView.setTextSize(DensityUtil.pixelsToDp(view.getContext(),view.getResources().getDisplayMetrics().widthPixels/22));
            contentView.setTextSize(DensityUtil.pixelsToDp(view.getContext(),view.getResources().getDisplayMetrics().widthPixels/25));
            expandArrow = (ImageView) view.findViewById(R.id.expand_more_arrow);
            expandableLayout = (ExpandableLinearLayout) view.findViewById(R.id.expandableLayout);
            expandableLayout.setInRecyclerView(true);
            expandableLayout.setListener(new ExpandableLayoutListenerAdapter() {
                @Override
                public void onPreOpen() {
                    // This holder's layout position indexes expanded, so the recorded state
                    // outlives the view and is restored on the next bind.
                    expanded.set(HelpViewHolder.this.getLayoutPosition(), true);
                    // The arrow turns from 0 to 180 degrees on open and back on close.
                    animateArrow(expandArrow, 0f, 180f).start();
                }

                @Override
                public void onPreClose() {
                    expanded.set(HelpViewHolder.this.getLayoutPosition(), false);
                    animateArrow(expandArrow, 180f, 0f).start();
                }
            });

        }

        /**
         * The parameter shadows the outer expanded list, so inside this method the name means the
         * boolean.
         */
        void setExpanded(boolean expanded) {
            if (expanded){
                expandableLayout.setExpanded(expanded);
                animateArrow(expandArrow, 0f, 180f).start();
            }
        }

        @Override
        public void onClick(View view) {
            // Opening or closing triggers the listener callbacks set in the constructor, which
            // update expanded.
            expandableLayout.toggle();
        }
    }

    class HelpWideViewHolder extends HelpViewHolder{
        TextView contentTwoView;
        HelpWideViewHolder(View view) {
            super(view);
            contentTwoView = (TextView) view.findViewById(R.id.content2);
            // This uses the same width/25 sizing as contentView so both body text lines match.
            contentTwoView.setTextSize(DensityUtil.pixelsToDp(view.getContext(),view.getResources().getDisplayMetrics().widthPixels/25));

        }
    }

    /**
     * This only builds the animation, and callers must call start(). It animates the view's
     * rotation property for 200 ms with a linear interpolator.
     */
    private ObjectAnimator animateArrow(View view, float from, float to) {
        ObjectAnimator animator = ObjectAnimator.ofFloat(view, "rotation", from, to);
        animator.setDuration(200);
        animator.setInterpolator(Utils.createInterpolator(Utils.LINEAR_INTERPOLATOR));
        return animator;
    }
}
