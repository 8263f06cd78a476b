/*
 * Shows a list of Category items in a RecyclerView, one text row each, and reports a tapped row's
 * Category to the listener given at construction. The adapter keeps a reference to the caller's
 * list, so the caller edits that list and then calls a notify method to refresh the rows.
 */
package com.obtato.library.adapter;

import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.obtato.library.R;
import com.obtato.library.model.Category;

import java.util.List;

public class CategoryAdapter extends RecyclerView.Adapter<CategoryAdapter.MyViewHolder> {

    private List<Category> categoryList;
    private OnItemClickListener onItemClickListener;

    public CategoryAdapter(List<Category> categoryList, OnItemClickListener onItemClickListener) {
        this.categoryList = categoryList;
        this.onItemClickListener = onItemClickListener;
    }

    /**
     * Holds the title view and the whole row view, so the click listener covers the full row
     * rather than only its text.
     */
    public class MyViewHolder extends RecyclerView.ViewHolder {
        public TextView title;
        public View mView;

        public MyViewHolder(View view) {
            super(view);
            title = view.findViewById(R.id.cat);
            mView = view;
        }
    }


    @Override
    public MyViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View itemView = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.layout_category_item, parent, false);
        return new MyViewHolder(itemView);
    }

    @Override
    public void onBindViewHolder(MyViewHolder holder, int position) {
        final Category category = categoryList.get(position);
        holder.title.setText(category.getTitle());
        // The listener is set again on each bind because recycled holders move between positions;
        // the captured category is the one for this position.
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

    public interface OnItemClickListener {
        void onItemClick(Category category);
    }
}
