package com.velrotor.reader;

import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.View;

public class BaseActivity extends AppCompatActivity {

    // articles: toolbar, progress, header/scrolling views and navigation key of the article and bookmark screens
    protected boolean transitionsEnabled = true;

    public Toolbar initToolbar() {
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        return toolbar;
    }

    public void setProgressVisible(boolean visible) {
    }

    protected void registerHeaderView(View headerView) {
    }

    protected void registerScrollingView(View scrollingView) {
    }

    protected String getNavigationItemKey() {
        return null;
    }
}
