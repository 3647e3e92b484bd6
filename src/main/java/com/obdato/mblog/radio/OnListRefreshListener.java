/*
 * Callbacks marking the start and completion of a list refresh.
 */
package com.obdato.mblog.radio;

public interface OnListRefreshListener {
    void onStartRefresh();
    void onRefreshCompleted();
}
