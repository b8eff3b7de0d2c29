/*
 * Lists help entries in a vertical RecyclerView backed by HelpAdapter, with BleScanListDivider
 * lines between rows; the toolbar's navigation icon and Back both close the screen with the shared
 * exit animation.
 */
package com.huawei.av80.printer_honor.ui.settings;

import android.os.Bundle;
import android.support.v7.widget.DividerItemDecoration;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;

import com.huawei.av80.printer_honor.R;
import com.huawei.av80.printer_honor.adapter.HelpAdapter;
import com.huawei.av80.printer_honor.util.ActivityTransitions;
import com.huawei.av80.printer_honor.ui.BaseActivity;
import com.huawei.av80.printer_honor.ui.connection.BleScanListDivider;

public class HelpAndFeedbackActivity extends BaseActivity {
    private HelpAdapter adapter;
    private Toolbar toolbar;

    public HelpAndFeedbackActivity() {
        // The adapter is built in the constructor, so it exists before onCreate attaches it to the
        // list.
        this.adapter = new HelpAdapter();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_help_and_feedback);

        toolbar = findViewById(R.id.my_toolbar);
        toolbar.setNavigationOnClickListener(v -> onBackPressed());
        this.initRecyclerView();
    }

    private void initRecyclerView() {
        RecyclerView.LayoutManager layoutManager = new LinearLayoutManager(this);
        RecyclerView recyclerView = this.findViewById(R.id.recycleView);
        recyclerView.addItemDecoration(new BleScanListDivider(recyclerView.getContext(), DividerItemDecoration.VERTICAL));
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setAdapter(adapter);

    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // Applied after super.onBackPressed so the exit animation covers this activity's close.
        ActivityTransitions.applyExitTransition(this);
    }

}
