/*
 * A plain ListView subclass with only the XML inflation constructor and no behaviour of its own.
 */
package com.telvitor.light_zhuoye.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ListView;

/**
 * 已选灯列表。每行的操作区（断开、位置）一直显示在行的右侧。
 */
public class SwipeListView extends ListView {

    public SwipeListView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
