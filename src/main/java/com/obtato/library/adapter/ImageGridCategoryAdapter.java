/*
 * Shows categories as grid cells, each with a title and an image that Glide loads from the
 * category's original photo. A tap on a cell passes its Category to the
 * CategoryAdapter.OnItemClickListener the adapter was built with. Like CategoryAdapter, it reads
 * the caller's list directly, so changes show only after a notify call.
 */
package com.obtato.library.adapter;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.obtato.library.R;
import com.obtato.library.model.Category;

import java.util.List;

public class ImageGridCategoryAdapter extends RecyclerView.Adapter<ImageGridCategoryAdapter.MyViewHolder> {

    private List<Category> categoryList;
    private CategoryAdapter.OnItemClickListener onItemClickListener;

    public ImageGridCategoryAdapter(List<Category> categoryList, CategoryAdapter.OnItemClickListener onItemClickListener, Context context) {
        this.categoryList = categoryList;
        this.onItemClickListener = onItemClickListener;
    }

    public class MyViewHolder extends RecyclerView.ViewHolder {
        public TextView title;

        ImageView imgCat;
        View mView;

        MyViewHolder(View view) {
            super(view);
            title = view.findViewById(R.id.label);
            imgCat = view.findViewById(R.id.image_cat);
            mView = view;
        }
    }


    @NonNull
    @Override
    public MyViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View itemView = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.layout_grid_item, parent, false);
        return new MyViewHolder(itemView);
    }

    @Override
    public void onBindViewHolder(@NonNull MyViewHolder holder, int position) {
        final Category category = categoryList.get(position);
        holder.title.setText(category.getTitle());
        // Glide is handed the view itself, so when a holder is rebound the earlier request for
        // that view is replaced and an old image does not land in the recycled cell.
        Glide.with(holder.imgCat.getContext())
                .load(category.getPhotos().getOriginal())
                .into(holder.imgCat);
        // Rebinding sets a fresh listener, so a tap reports the category at the holder's current
        // position.
        holder.mView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onItemClickListener.onItemClick(category);
            }
        });
    }

    @Override
    public int getItemCount() {
        return categoryList.size();
    }
}
