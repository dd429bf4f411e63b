package com.gartalin.smartcur.weight;

import android.app.Activity;
import android.support.annotation.NonNull;
import android.support.annotation.StringRes;
import android.support.v4.widget.SlidingPaneLayout;
import android.support.v7.graphics.drawable.DrawerArrowDrawable;
import android.support.v7.widget.Toolbar;
import android.view.View;

/**
 * Ties a SlidingPaneLayout to the toolbar's navigation button: the button shows a menu icon that
 * turns into a back arrow as the pane slides open, and a tap opens or closes the pane. The
 * activity forwards its PanelSlideListener calls to the onPanel* methods here.
 */
public class DrawerToggle implements SlidingPaneLayout.PanelSlideListener {

    private final SlidingPaneLayout slidingPaneLayout;
    private final Toolbar toolbar;
    private final DrawerArrowDrawable arrowDrawable;
    private final String openDescription;
    private final String closeDescription;

    /**
     * @param openDescription  content description of the button while the pane is closed
     * @param closeDescription content description of the button while the pane is open
     */
    public DrawerToggle(Activity activity, SlidingPaneLayout slidingPaneLayout, Toolbar toolbar,
                        @StringRes int openDescription, @StringRes int closeDescription) {
        this.slidingPaneLayout = slidingPaneLayout;
        this.toolbar = toolbar;
        this.arrowDrawable = new DrawerArrowDrawable(activity);
        this.openDescription = activity.getString(openDescription);
        this.closeDescription = activity.getString(closeDescription);
        toolbar.setNavigationIcon(arrowDrawable);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                toggle();
            }
        });
    }

    /**
     * Draws the button for the pane's present state.
     */
    public void syncState() {
        if (slidingPaneLayout.isOpen()) {
            setPosition(1f);
        } else {
            setPosition(0f);
        }
    }

    @Override
    public void onPanelSlide(@NonNull View panel, float slideOffset) {
        setPosition(Math.min(1f, Math.max(0f, slideOffset)));
    }

    @Override
    public void onPanelOpened(@NonNull View panel) {
        setPosition(1f);
    }

    @Override
    public void onPanelClosed(@NonNull View panel) {
        setPosition(0f);
    }

    private void toggle() {
        if (slidingPaneLayout.isOpen()) {
            slidingPaneLayout.closePane();
        } else {
            slidingPaneLayout.openPane();
        }
    }

    private void setPosition(float position) {
        if (position == 1f) {
            arrowDrawable.setVerticalMirror(true);
            toolbar.setNavigationContentDescription(closeDescription);
        } else if (position == 0f) {
            arrowDrawable.setVerticalMirror(false);
            toolbar.setNavigationContentDescription(openDescription);
        }
        arrowDrawable.setProgress(position);
    }
}
