/*
 * LinearLayoutManager with only the context constructor, so lists lay out vertically by default.
 */
package com.fenvitro.beework.views;

import android.content.Context;
import android.support.v7.widget.LinearLayoutManager;

/**
 * 纵向列表的LayoutManager
 */
public class MyLinearLayoutManager extends LinearLayoutManager {

    public MyLinearLayoutManager(Context context) {
        super(context);
    }
}
