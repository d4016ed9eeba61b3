/*
 * Binds SimpleHitokoto items into rows that are each a HorizontalScrollView holding the text, the
 * source and three buttons, and pages a row open or closed in response to touch. Two fields are
 * shared with HorizontalSlideListView: openedItem records the row paged open, and intercepting
 * marks a gesture whose DOWN only closed that row, so the list swallows the rest of that gesture.
 * Each button finds its row through the ViewHolder in its tag. Delete removes the item from the
 * adapter and from CustomHitokotoStore and then notifies OnItemDeleteListener; edit opens
 * EditHitokotoActivity with the text and source; use sends the item to the widget and closes the
 * row.
 */
package com.ixvonix.view.slideview;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.ixvonix.R;
import com.ixvonix.model.SimpleHitokoto;
import com.ixvonix.refresh.ApiConfigStore;
import com.ixvonix.refresh.CustomHitokotoStore;
import com.ixvonix.refresh.RefreshTool;
import com.ixvonix.ui.EditHitokotoActivity;
import com.ixvonix.util.AppInfo;
import com.ixvonix.util.Logger;

import java.io.IOException;
import java.util.List;

import org.json.JSONException;

/**
 * @ClassName: SlideAdapter
 * @Description: ListView的适配器, 使用viewholder优化
 */
public class SlideAdapter extends ArrayAdapter<SimpleHitokoto> {
    /**
     * Row currently paged open, or null; package-visible so the list view can close it and clear
     * it.
     */
    HorizontalScrollView openedItem;
    private Context context;
    private LinearLayout.LayoutParams textParams;
    private LinearLayout.LayoutParams sourceParams;
    private OnItemDeleteListener deleteListener = null;
    private DeleteClickListener deleteClickListener;
    private EditClickListener editClickListener;
    private UseClickListener useClickListener;
    private TouchListener touchListener;
    private int padding = 0;
    /**
     * Set by TouchListener when a DOWN only closed an open row; HorizontalSlideListView clears it
     * on UP.
     */
    boolean intercepting = false;

    public SlideAdapter(Context context, List<SimpleHitokoto> objects, OnItemDeleteListener deleteListener) {
        super(context, 0, objects);
        this.context = context;
        this.deleteListener = deleteListener;
        // The context must be an Activity, or this cast throws.
        final Display display = ((Activity) context).getWindowManager().getDefaultDisplay();
        DisplayMetrics ds = new DisplayMetrics();
        display.getMetrics(ds);
        int width = ds.widthPixels;
        // Text takes 80% of the screen width minus padding: on a 1080 px screen with padding 0
        // that is 864 px, and the source gets the remaining 216 px.
        int itemWidth = (int) ((width - AppInfo.dpToPx(context, padding)) * 0.8);
        textParams = new LinearLayout.LayoutParams(itemWidth, ViewGroup.LayoutParams.MATCH_PARENT);
        // Text and source together always add up to the full screen width, so a row's first page
        // is exactly one screen wide.
        sourceParams = new LinearLayout.LayoutParams(width - itemWidth, ViewGroup.LayoutParams.MATCH_PARENT);
        deleteClickListener = new DeleteClickListener();
        editClickListener = new EditClickListener();
        useClickListener = new UseClickListener();
        touchListener = new TouchListener();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup par) {
        ViewHolder holder;
        View rootView;
        // One listener instance of each kind is shared by all rows, so a button learns its row
        // only from the holder set as its tag.
        if (convertView == null) {
            holder = new ViewHolder();
            rootView = View.inflate(getContext(), R.layout.item_slide_listview, null);
            holder.scrollView = (HorizontalScrollView) rootView;
            holder.scrollView.setOnTouchListener(touchListener); // 对水平scrollview设置
            holder.text = (TextView) rootView.findViewById(R.id.item_text);
            holder.source = (TextView) rootView.findViewById(R.id.item_source);
            holder.text.setLayoutParams(textParams);
            holder.source.setLayoutParams(sourceParams);
            holder.deleteButton = (Button) rootView.findViewById(R.id.item_delete);
            holder.deleteButton.setOnClickListener(deleteClickListener);
            holder.editButton = (Button) rootView.findViewById(R.id.item_edit);
            holder.editButton.setOnClickListener(editClickListener);
            holder.useButton = (Button) rootView.findViewById(R.id.item_use);
            holder.useButton.setOnClickListener(useClickListener);
            rootView.setTag(holder); // 绑定一个缓存视图持有者
        } else {
            rootView = convertView;
            holder = (ViewHolder) rootView.getTag(); // 获取缓存区
        }
        // Re-bound on every call, because a recycled view may now stand for another position.
        holder.position = position;
        holder.text.setText(getItem(position).getText());
        holder.source.setText(getItem(position).getSource());
        holder.deleteButton.setTag(holder); // 设置tag
        holder.editButton.setTag(holder);
        holder.useButton.setTag(holder);
        holder.scrollView.scrollTo(0, 0); // 滚动消除 防止回收重用已滚动的view视图出现的问题
        return rootView;
    }

    /**
     * pageScroll is posted to the view's queue rather than run at once, so it takes effect after
     * the touch event being handled. FOCUS_RIGHT pages the row open and FOCUS_LEFT pages it back
     * to the start.
     */
    void scrollPage(final HorizontalScrollView scrollView, final int direction) {
        scrollView.post(new Runnable() {
            @Override
            public void run() {
                scrollView.pageScroll(direction);
            }
        });
    }

    private static class ViewHolder {
        private TextView text;
        private TextView source;
        private int position;
        private Button deleteButton, editButton, useButton;
        private HorizontalScrollView scrollView;
    }

    private class UseClickListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            // Uses the position from the holder's last bind.
            ViewHolder holder = (ViewHolder) v.getTag();
            SimpleHitokoto simpleHitokoto = getItem(holder.position);
            if (simpleHitokoto == null) {
                return;
            }
            // Hands the item's string form to the widget as coming from the local API, shows the
            // success message, then closes the row.
            RefreshTool.updateWidgetHitokoto(getContext(), simpleHitokoto.toString(), ApiConfigStore.localApi.getId(), context.getString(R.string.use_success_msg));
            scrollPage(holder.scrollView, HorizontalScrollView.FOCUS_LEFT);
        }
    }

    private class EditClickListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            ViewHolder holder = (ViewHolder) v.getTag();
            String text = getItem(holder.position).getText();
            String source = getItem(holder.position).getSource();
            Intent intent = new Intent(context, EditHitokotoActivity.class);
            intent.putExtra("hitokoto", text);
            intent.putExtra("source", source);
            context.startActivity(intent);
        }
    }

    private class DeleteClickListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            ViewHolder holder = (ViewHolder) v.getTag();
            // The adapter entry is removed first; the store entry is then matched by the text
            // shown in the row.
            SlideAdapter.this.remove(SlideAdapter.this.getItem(holder.position));
            String text = holder.text.getText().toString();
            // A failed store write only shows a toast, so the item stays gone from the list and
            // the delete listener is still called.
            try {
                CustomHitokotoStore.deleteHitokoto(context, text);
            } catch (IOException e) {
                Toast.makeText(context, "删除失败，IO写入失败!", Toast.LENGTH_SHORT).show();
                e.printStackTrace();
            } catch (JSONException e) {
                Toast.makeText(context, "删除失败，json解析异常!", Toast.LENGTH_SHORT).show();
                e.printStackTrace();
            }
            if (deleteListener != null) {
                deleteListener.onItemDeleted();
            }
        }
    }

    private class TouchListener implements View.OnTouchListener {
        /**
         * X of the last DOWN that did not just close a row; compared with the UP position to tell
         * a swipe from a tap.
         */
        private float downX = 0F;

        @SuppressLint("ClickableViewAccessibility")
        @Override
        public boolean onTouch(View v, MotionEvent event) {
            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    // A DOWN on any row while one is open only closes that row; consuming it and
                    // setting intercepting makes the list swallow the MOVEs that follow until UP.
                    if (openedItem != null) {
                        scrollPage(openedItem, HorizontalScrollView.FOCUS_LEFT);
                        openedItem = null;
                        intercepting = true;
                        return true;
                    }
                    downX = event.getX();
                    break;
                case MotionEvent.ACTION_UP:
                    HorizontalScrollView scrollView = (HorizontalScrollView) v;
                    Logger.log("开始与结束时的绝对距离：" + Math.abs(event.getX() - downX));
                    // 向左刷 展示按钮
                    if (downX - event.getX() > 50 || Math.abs(event.getX() - downX) < 5) {
                        downX = 0F;
                        scrollPage(scrollView, HorizontalScrollView.FOCUS_RIGHT);
                        openedItem = scrollView;
                        break;
                    }
                    scrollPage(scrollView, HorizontalScrollView.FOCUS_LEFT);
                    break;
            }
            // Returning false lets the HorizontalScrollView run its own scrolling for the event.
            return false; // listView的对应滚动条目, 滚动
        }
    }

    /**
     * Called after each delete click, even when the store write failed.
     */
    public interface OnItemDeleteListener {
        void onItemDeleted();
    }
}
