/*
 * Hosts a week-rank fragment built from the lat, lng and distance extras of the launching intent,
 * below a header titled for the nearby weekly rank.
 */
package com.ralrodex.zmh.activity;

import android.os.Bundle;

import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.ralrodex.zmh.R;
import com.ralrodex.zmh.fragment.WeekRankFragment;
import com.ralrodex.zmh.view.HeaderView;

public class WeekRankSearchResultActivity extends BaseActivity {

    @Override
    public void onBackPressed() {
        finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.week_rank_search_result_activity);

        HeaderView headerView = findViewById(R.id.headerView);
        headerView.setTitle(R.string.near_week_rank);

        // A recreated screen keeps the fragment it restores.
        if (savedInstanceState != null) {
            return;
        }
        Bundle bundle = getIntent().getExtras();
        WeekRankFragment fragment = WeekRankFragment.newInstance(bundle.getDouble("lat"), bundle.getDouble("lng"), bundle.getInt("distance"));

        FragmentManager fragmentManager = getSupportFragmentManager();
        FragmentTransaction transaction =  fragmentManager.beginTransaction();
        // The fragment goes into the root frame and is put on the back stack.
        transaction.add(R.id.rootFrameLayout, fragment);
        transaction.addToBackStack(null);
        transaction.commit();
    }
}
