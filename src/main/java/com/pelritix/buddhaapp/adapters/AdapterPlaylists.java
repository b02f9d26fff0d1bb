/*
 * Shows a list of PlaylistItem objects as RecyclerView rows of index, title and duration, and
 * reports a tapped row to a listener with its position and item. The adapter keeps the caller's
 * list itself, not a copy, so remove, clear and addItems change that same list. clear and addItems
 * can skip the redraw, so several changes can be made before one call to update.
 */
package com.pelritix.buddhaapp.adapters;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.pelritix.buddhaapp.R;
import com.pelritix.buddhaapp.objects.PlaylistItem;

import java.util.List;

public class AdapterPlaylists extends RecyclerView.Adapter<AdapterPlaylists.AdapterPlaylistsHolder> {
    /**
     * index is the adapter position, which can be -1 if the row is no longer bound, and then
     * getItem gives a null item.
     */
    public interface AdapterPlaylistsListener {
        void onSelectItem(int index, PlaylistItem playlistItem);
    }

    private Context context;
    private List<PlaylistItem> items;
    private AdapterPlaylistsListener listener;

    public AdapterPlaylists(Context context, List<PlaylistItem> items, AdapterPlaylistsListener listener) {
        this.context = context;
        this.items = items;
        this.listener = listener;
    }

    @Override
    public AdapterPlaylistsHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(context).inflate(R.layout.adapter_playlist_item, parent, false);

        return new AdapterPlaylistsHolder(context, view);
    }

    @Override
    public void onBindViewHolder(AdapterPlaylistsHolder holder, int position) {
        // getItem returns null for an out-of-range position, so the row is blanked instead of
        // failing.
        final PlaylistItem item = getItem(position);

        if (item == null) {
            holder.textIndex.setText("");
            holder.textTitle.setText("");
            holder.textDuration.setText("");
        } else {
            // 播放序号
            holder.textIndex.setText(String.valueOf(item.index));
            // 标题
            holder.textTitle.setText(item.title);
            // 音频长度
            holder.textDuration.setText(item.duration);
        }
    }

    public PlaylistItem getItem(int position) {
        // Any position outside 0 to size-1, such as -1, gives null instead of an
        // IndexOutOfBoundsException.
        return (position >= 0 && position < items.size()) ? items.get(position) : null;
    }

    @Override
    public long getItemId(int position) {
        // The id is just the row position, so after remove(2) the row that was at 3 takes id 2.
        return (position >= 0 && position < items.size())? position : -1;
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    public class AdapterPlaylistsHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        private Context context;

        LinearLayout layoutRow;
        TextView textIndex;
        TextView textTitle;
        TextView textDuration;

        // 构造函数
        public AdapterPlaylistsHolder(Context context, View view) {
            super(view);

            this.context = context;

            layoutRow = view.findViewById(R.id.layoutRow);
            textIndex = view.findViewById(R.id.textIndex);
            textTitle = view.findViewById(R.id.textTitle);
            textDuration = view.findViewById(R.id.textDuration);

            // 当点击列表项时,回调onClick()
            view.setOnClickListener(this);
            // Both views get this listener, but onClick acts only for layoutRow, and only when a
            // listener was given.
            layoutRow.setOnClickListener(this);
        }

        // 点击事件
        @Override
        public void onClick(View v) {
            if (v == layoutRow && listener != null) {
                // 调用监听者的接口
                listener.onSelectItem(this.getAdapterPosition(), getItem(this.getAdapterPosition()));
            }
        }
    }

    /**
     * Out-of-range positions are ignored; a valid removal notifies only that one row so the rows
     * below shift up.
     */
    public void remove(int position) {
        if (position >= 0 && position < items.size()) {
            items.remove(position);
            notifyItemRemoved(position);// 重要：更新界面播放列表
        }
    }

    /**
     * With updateDataset false nothing is redrawn, so clear(false) then addItems(list, true)
     * redraws once.
     */
    public void clear(boolean updateDataset) {
        items.clear();
        if (updateDataset) {
            notifyDataSetChanged();
        }
    }

    public void addItems(List<PlaylistItem> playlist, boolean updateDataset) {
        items.addAll(playlist);
        if (updateDataset) {
            notifyDataSetChanged();
        }
    }


    /**
     * Redraws every row; pair it with clear or addItems called with updateDataset false.
     */
    public void update() {
        notifyDataSetChanged();
    }
}
