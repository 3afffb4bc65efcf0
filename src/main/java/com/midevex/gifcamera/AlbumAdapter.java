/*
 * Shows each image path as a square thumbnail in a RecyclerView grid. The adapter holds the list
 * it was given rather than a copy, so the item count and binding follow whatever that list holds.
 * Each bind resizes the holder's ImageView and hands the file to Glide.
 */
package com.midevex.gifcamera;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.bumptech.glide.Glide;

import java.io.File;
import java.util.ArrayList;

/**
 * The Albums grid: one square cell, half the window wide, per image path.
 */
public class AlbumAdapter extends RecyclerView.Adapter<AlbumAdapter.AlbumViewHolder> {
    private Context context;
    private ArrayList<String> paths;
    private int windowWidth;

    public AlbumAdapter(Context context, ArrayList<String> paths, int windowHeight, int windowWidth) {
        this.context = context;
        this.paths = paths;
        this.windowWidth = windowWidth;
    }

    @Override
    public AlbumViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(context).inflate(R.layout.view_item, parent, false);
        return new AlbumViewHolder(view);
    }

    @Override
    public void onBindViewHolder(AlbumViewHolder holder, int position) {
        // The cell side is worked out again on every bind from the window width, so 1080 px gives
        // 540 px squares, two per row.
        holder.imageView.getLayoutParams().width = windowWidth / 2;
        holder.imageView.getLayoutParams().height = windowWidth / 2;
        // Glide shows the stub drawable both while the file loads and when it can't be decoded.
        Glide.with(context).load(new File(paths.get(position))).placeholder(R.drawable.ic_stub)
                .error(R.drawable.ic_stub).into(holder.imageView);
    }

    @Override
    public int getItemCount() {
        return paths.size();
    }

    class AlbumViewHolder extends RecyclerView.ViewHolder {
        ImageView imageView;

        AlbumViewHolder(View itemView) {
            super(itemView);
            imageView = (ImageView) itemView.findViewById(R.id.imageview);
        }
    }
}
