/*
 * Hosts an OneYuanFragment in this screen's root frame under a header titled with the one_yuan
 * string. Back press simply closes the activity.
 */
package com.ralrodex.zmh.activity;

import android.os.Bundle;

import androidx.fragment.app.FragmentTransaction;

import com.ralrodex.zmh.R;
import com.ralrodex.zmh.fragment.OneYuanFragment;
import com.ralrodex.zmh.view.HeaderView;

public class DiscountListActivity extends BaseActivity {

    @Override
    public void onBackPressed() {
        // Finishes directly instead of popping the fragment added to the back stack.
        finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.week_rank_search_result_activity);

        HeaderView headerView = (HeaderView) findViewById(R.id.headerView);
        headerView.setTitle(R.string.one_yuan);

        Bundle extras = getIntent().getExtras();
        // Assumes the launching intent has extras; getExtras returns null otherwise.
        double lat = extras.getDouble("lat");
        double lng = extras.getDouble("lng");
        OneYuanFragment fragment = OneYuanFragment.newInstance();
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        transaction.add(R.id.rootFrameLayout, fragment);
        transaction.addToBackStack(null);
        transaction.commit();
    }
}
