/*
 * Keeps, per tab tag, the fragment class and argument bundle given to addTab, and gives each tab
 * an empty view as its TabHost content. On a tab change it asks the manager stored by setup for
 * the tag. Only when that returns null does it build a transaction carrying the container id, an
 * instance made by m.a from the class name and bundle, and the tag. setup must run before any
 * addTab or tab change: it calls TabHost.setup, stores the context the content factory uses, and
 * registers this host as TabHost's own change listener.
 */
package com.soldatra.clicksmartapp.view;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.b.m;
import android.support.v4.b.r;
import android.support.v4.b.x;
import android.util.AttributeSet;
import android.view.View;
import android.widget.TabHost;

import java.util.HashMap;

/**
 * A TabHost whose tabs are fragments: the fragment of the chosen tab replaces the one in the
 * container and carries the tab's tag, so hosts find it with findFragmentByTag(tabId).
 */
public class FragmentTabHost extends TabHost implements TabHost.OnTabChangeListener {

    /**
     * Both maps are keyed by TabSpec tag. A second addTab with the same tag overwrites the earlier
     * class and bundle, so tabClasses.size() counts distinct tags.
     */
    private final HashMap<String, Class<?>> tabClasses = new HashMap<String, Class<?>>();
    private final HashMap<String, Bundle> tabArgs = new HashMap<String, Bundle>();
    private Context context;
    /**
     * Null until setup runs, and onTabChanged uses it without a check.
     */
    private r fragmentManager;
    private int containerId;
    /**
     * The caller's listener, held apart because setup gives TabHost's listener slot to this host.
     */
    private OnTabChangeListener listener;

    public FragmentTabHost(Context context) {
        super(context);
    }

    public FragmentTabHost(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setup(Context context, r fragmentManager, int containerId) {
        // TabHost.setup finds the tab widget and content frame that addTab and getTabWidget rely
        // on.
        super.setup();
        this.context = context;
        this.fragmentManager = fragmentManager;
        this.containerId = containerId;
        // Goes to super so the override below does not store this host as the caller's listener.
        super.setOnTabChangedListener(this);
    }

    public void a(Context context, r fragmentManager, int containerId) {
        setup(context, fragmentManager, containerId);
    }

    @Override
    public void setOnTabChangedListener(OnTabChangeListener listener) {
        // Only stored, not passed on, so TabHost keeps calling onTabChanged, which forwards here.
        this.listener = listener;
    }

    public void addTab(TabSpec spec, Class<?> fragmentClass, Bundle args) {
        tabClasses.put(spec.getTag(), fragmentClass);
        tabArgs.put(spec.getTag(), args);
        // The page itself is the fragment in the container, but TabHost still wants a content
        // view, so each tab gets an empty one with no minimum size. It is built with the context
        // from setup.
        spec.setContent(new TabContentFactory() {
            @Override
            public View createTabContent(String tag) {
                View empty = new View(context);
                empty.setMinimumWidth(0);
                empty.setMinimumHeight(0);
                return empty;
            }
        });
        addTab(spec);
        // A TabHost that leaves the indicator in the host itself (as Robolectric's does) would
        // stack the indicators over the content: they belong in the tab widget.
        if (getTabWidget() != null && getTabWidget().getTabCount() < tabClasses.size()) {
            // After addTab(spec) the widget is one tab short only if the indicator was left in the
            // host. With three distinct tags, the widget counts 2 and tabClasses 3, so the host's
            // last child, the new indicator, moves into the widget.
            View indicator = getChildAt(getChildCount() - 1);
            removeView(indicator);
            getTabWidget().addView(indicator);
        }
    }

    public void a(TabSpec spec, Class<?> fragmentClass, Bundle args) {
        addTab(spec, fragmentClass, args);
    }

    @Override
    public void onTabChanged(String tabId) {
        // A fragment the manager returns under this tag is left as is, so only the first visit to
        // a tab builds one. The tag must have been registered through addTab.
        if (fragmentManager.a(tabId) == null) {
            x transaction = fragmentManager.a();
            transaction.b(containerId, m.a(context, tabClasses.get(tabId).getName(), tabArgs.get(tabId)), tabId);
            transaction.b();
        }
        // May be null; when set, it hears every change after the fragment step.
        if (listener != null) {
            listener.onTabChanged(tabId);
        }
    }
}
