package com.melmedor.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.widget.FrameLayout;

import androidx.recyclerview.widget.RecyclerView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class MyJobsRecyclerViewAdapterTest {

    @Test
    public void bindsAHeaderThenJobRows() {
        Context context = RuntimeEnvironment.getApplication();
        Job job = new Job();
        job.mTitle = "Accountant";
        job.mCompany = "Island Traders Pvt Ltd";
        job.mExpDate = "Today";
        job.mWebsite = "sun";
        MyJobsRecyclerViewAdapter adapter = new MyJobsRecyclerViewAdapter();
        adapter.setData(context, new ArrayList<JobsList>(List.of(new Header(), job)));
        FrameLayout parent = new FrameLayout(context);

        assertEquals(2, adapter.getItemCount());
        assertTrue(adapter.onCreateViewHolder(parent, adapter.getItemViewType(0)) instanceof MyJobsRecyclerViewAdapter.HeaderVH);
        RecyclerView.ViewHolder holder = adapter.onCreateViewHolder(parent, adapter.getItemViewType(1));
        adapter.onBindViewHolder(holder, 1);
        MyJobsRecyclerViewAdapter.JobVH row = (MyJobsRecyclerViewAdapter.JobVH) holder;
        assertSame(job, row.item);
        assertEquals("Accountant", row.titleView.getText().toString());
        assertEquals("Island Traders Pvt Ltd", row.companyView.getText().toString());
        assertEquals("Today", row.ExpDateView.getText().toString());
    }
}
