/*
 * Shows comment entries in a RecyclerView. Each row is inflated from one layout, and binding fills
 * in the author icon, comment text and sender nickname from the list item at that position. The
 * adapter keeps the caller's list by reference, so the item count and row contents follow that
 * list.
 */
package com.quicksdk.videoplay;

import android.content.Context;
import android.net.Uri;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.huiwantu.www.R;
import com.bumptech.glide.Glide;

import java.util.List;

public class CommitAdapter extends RecyclerView.Adapter<CommitAdapter.MyViewHolder>{
    private LayoutInflater inflater;
    private Context context;
    public OnItemClickListener mOnItemClickListerer;

    public void setmOnItemClickListerer(OnItemClickListener mOnItemClickListerer) {
        this.mOnItemClickListerer = mOnItemClickListerer;
    }

    private List<CommitData.Data> commitData;
    /**
     * The list is stored as passed, not copied, so after the caller changes it, a notify call on
     * this adapter is needed to refresh the rows. A null list fails here, at the size log.
     */
    public CommitAdapter( Context context, List<CommitData.Data> commitData) {
        this.context = context;
        this.commitData = commitData;
        Log.d("quickgame.commitAdapter", "getItemCount: "+commitData.size());

        inflater =LayoutInflater.from(context);
    }

    @NonNull
    @Override
    public MyViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {


            // attachToRoot is false because RecyclerView attaches the row itself. Passing parent
            // still lets the layout's root params be resolved.
            View view = inflater.inflate(R.layout.item_video_commit,parent,false);
            return new MyViewHolder(view);


    }

    @Override
    public void onBindViewHolder(@NonNull MyViewHolder holder, int position) {
        // Loading into an ImageView that is being recycled replaces its earlier Glide request, so
        // an old icon does not appear in this row.
        Glide.with(context).asBitmap().load(Uri.parse(commitData.get(position).getAutherIcon())).into(holder.iv_icon);
        holder.tv_context.setText(commitData.get(position).getComment());
        holder.tv_name.setText(commitData.get(position).getSendNickName());
    }

    @Override
    public int getItemCount() {
            return commitData.size();

    }

    /**
     * Looks up the three child views once per row, so binding does not repeat findViewById calls.
     */
    class MyViewHolder extends RecyclerView.ViewHolder {
        private ImageView iv_icon;
        private TextView tv_context;
        private TextView tv_name;


        public MyViewHolder(@NonNull View view) {
            super(view);
            iv_icon = view.findViewById(R.id.iv_icon);
            tv_context = view.findViewById(R.id.tv_context);
            tv_name = view.findViewById(R.id.tv_name);
        }

    }

  public interface OnItemClickListener{
        void onItemClick(int position,String activityId);
    }


}
