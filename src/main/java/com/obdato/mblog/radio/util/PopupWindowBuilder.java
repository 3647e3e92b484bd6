/*
 * Wraps a ListView, inflated from circle_category_popup, in a PopupWindow used like a simple
 * choice dialog. Callers fill it with setItems (plain strings) or setDataItems (maps through a
 * SimpleAdapter), may edit string items in place, then call create() to build the window. Each row
 * click is forwarded to the PopOnItemClickListener together with that window. All these calls
 * share one ListView, so the adapter set last decides what the editing methods operate on.
 */
package com.obdato.mblog.radio.util;

import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.SimpleAdapter;

import com.obdato.mblog.R;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

/**
 * 生成popupWindow, 代替AlertDialog
 * 
 *
 */
public class PopupWindowBuilder implements AdapterView.OnItemClickListener{

    // 固定四套值
    public static final int ITEM1 = 0;
    public static final int ITEM2 = 1;
    public static final int ITEM3 = 2;
    public static final int ITEM4 = 3;

	private ListView mItemListView;
    private Context mContext;
    /**
     * Null until create() runs, and onItemClick passes whatever it holds; each create() call
     * replaces it with a new window around the same ListView.
     */
    private PopupWindow mPopupWindow;
    private PopOnItemClickListener mListener;



    public PopupWindowBuilder(Context context) {
        mContext = context;
        View view = LayoutInflater.from(mContext).inflate(R.layout.circle_category_popup, null);
        mItemListView = (ListView)view;
        mItemListView.setBackgroundResource(R.drawable.popup_window_bg);
        mItemListView.setOnItemClickListener(this);
    }

    public View getContentView() {
        return mItemListView;
    }

    /**
     * 设置弹出Items的名称内容
     * @param resid
     * @param listener
     */
    public PopupWindowBuilder setItems(int resid, PopOnItemClickListener listener) {
        String[] items = mContext.getResources().getStringArray(resid);
        return setItems(items, listener);
    }

    public PopupWindowBuilder setItems(String[] items, PopOnItemClickListener listener) {
        mListener = listener;
        List<String> listItems = Arrays.asList(items);
        // Arrays.asList gives a fixed-size list and ArrayAdapter edits the list it is given, so
        // without this copy insertItem and removeItem would throw UnsupportedOperationException.
        ArrayList<String> arrayList = new ArrayList<String>(listItems);
        return setItems(arrayList, listener);
    }


    private PopupWindowBuilder setItems(ArrayList<String> items, PopOnItemClickListener listener) {
        // No text view id is given, so ArrayAdapter treats each inflated list_one_line_text row as
        // the TextView itself.
        mItemListView.setAdapter(new ArrayAdapter<String>(mContext, R.layout.list_one_line_text, items));
        mListener = listener;
        return this;
    }

    /**
     * 设置多字段的items（简单适配器生成）
     * @param data
     * @param resource
     * @param from
     * @param to
     * @param listener
     * @return
     */
    public PopupWindowBuilder setDataItems(List<? extends Map<String, ?>> data, int resource, final String[] from, final int[] to, PopOnItemClickListener listener) {
        mListener = listener;
        SimpleAdapter adapter = new SimpleAdapter(mContext, data, resource, from, to);
        mItemListView.setAdapter(adapter);
        return this;
    }

    /**
     * 插入item
     * @param add  插入的item
     * @param insertIndex  插入的位置
     */
    public void insertItem(String add, int insertIndex) {
        // Works only after setItems. With no adapter it throws IllegalArgumentException, and after
        // setDataItems the SimpleAdapter fails this cast with ClassCastException; the same holds
        // for the other editing methods.
        ArrayAdapter<String> adapter = (ArrayAdapter<String>) mItemListView.getAdapter();
        if (adapter == null) {
            throw new IllegalArgumentException("You should call setItems before call this method!");
        }

        // An item already in the list, compared with equals, is not inserted again; an index
        // beyond the list size makes insert throw IndexOutOfBoundsException.
        if (adapter.getPosition(add) == -1) {
            adapter.insert(add, insertIndex);
        }
    }

    /**
     * 移除item
     * @param remove  移除的item
     * @param notifyOnChange  是否移除后立即刷新
     */
    public void removeItem(String remove, boolean notifyOnChange) {
        ArrayAdapter<String> adapter = (ArrayAdapter<String>) mItemListView.getAdapter();
        if (adapter == null) {
            throw new IllegalArgumentException("You should call setItems before call this method!");
        }
        // With false, the removal is not shown until something calls notifyDataSetChanged, and the
        // flag stays false for later changes until then.
        adapter.setNotifyOnChange(notifyOnChange);
        if (adapter.getPosition(remove) != -1) {
            adapter.remove(remove);
        }
    }

    /**
     * 替换item
     * @param newStr 新的item
     * @param oldStr 要替换的item
     */
    public void replaceItem(String newStr, String oldStr) {
        ArrayAdapter<String> adapter = (ArrayAdapter<String>) mItemListView.getAdapter();
        if (adapter == null) {
            throw new IllegalArgumentException("You should call setItems before call this method!");
        }

        int position = adapter.getPosition(oldStr);
        if (position != -1) {
            // Notification is off for the removal and back on for the insert, so the list
            // refreshes once. For example, [A, B, C] with replaceItem("X", "B") finds position 1,
            // drops B to get [A, C], then inserts X at 1, giving [A, X, C].
            adapter.setNotifyOnChange(false);
            adapter.remove(oldStr);
            adapter.setNotifyOnChange(true);
            adapter.insert(newStr, position);
        }
    }

    /**
     * 替换指定位置的item
     * @param position 要替换的位置item
     * @param args 新的item
     */
    public void setItemStr(int position, String args) {
        ArrayAdapter<String> adapter = (ArrayAdapter<String>) mItemListView.getAdapter();
        if (adapter == null) {
            throw new IllegalArgumentException("You should call setItems before call this method!");
        }

        // getItem throws IndexOutOfBoundsException for a position outside the list, so the null
        // check below only skips positions that hold a null item.
        String change = adapter.getItem(position);
        Log.d("PopupWindowBuilder", "change: " + change);
        if (change != null) {
            adapter.setNotifyOnChange(false);
            adapter.remove(change);
            adapter.setNotifyOnChange(true);
            adapter.insert(args, position);
        }
    }

    /**
     * 创建PopupWindow实例
     * @return
     */
	public PopupWindow create() {
        mPopupWindow = new PopupWindow(mItemListView, mContext.getResources().getDimensionPixelSize(R.dimen.circle_popup_width), ViewGroup.LayoutParams.WRAP_CONTENT, true);
		// Fully transparent, so only the ListView's popup_window_bg background shows.
		ColorDrawable dw = new ColorDrawable(0x00000000);
		mPopupWindow.setBackgroundDrawable(dw);
        mPopupWindow.update();
		return mPopupWindow;
	}

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Position is the row index, so with string items it follows the order of the array passed
        // to setItems, as changed by any later edits.
        if (mListener != null) {
            mListener.onPopItemClick(mPopupWindow, view, position);
        }
    }

    /**
     * 点击Item事件
     */
    public interface PopOnItemClickListener{
        public void onPopItemClick(PopupWindow popupWindow, View view, int position);
    }
}
