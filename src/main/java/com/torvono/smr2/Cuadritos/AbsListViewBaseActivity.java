/*
 * Adds to BaseActivity one AbsListView field that subclasses can use for their list or grid.
 */
package com.torvono.smr2.Cuadritos;

import android.widget.AbsListView;

public abstract class AbsListViewBaseActivity extends BaseActivity {

	protected AbsListView listView;
}
