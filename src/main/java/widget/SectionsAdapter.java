package widget;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.selrodor.live.R;

/**
 * Lists the venue sections; tapping one selects it (single choice).
 */
public class SectionsAdapter extends RecyclerView.Adapter<SectionsAdapter.ViewHolder> {

    private final LayoutInflater mInflater;

    private final String[] mSections;

    private int mSelectedIndex = -1;

    public SectionsAdapter(Context context, String[] sections) {
        mInflater = LayoutInflater.from(context);
        mSections = sections;
    }

    /**
     * The selected position, or -1 when none is.
     */
    public int getSelectedIndex() {
        return mSelectedIndex;
    }

    /**
     * -1 clears the selection.
     */
    public void setSelectedIndex(int index) {
        mSelectedIndex = index;
        notifyDataSetChanged();
    }

    public String getItem(int position) {
        return mSections[position];
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        return new ViewHolder((TextView) mInflater.inflate(R.layout.cue_li_section, parent, false));
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
        holder.text.setText(mSections[position]);
        holder.text.setActivated(position == mSelectedIndex);
    }

    @Override
    public int getItemCount() {
        return mSections.length;
    }

    class ViewHolder extends RecyclerView.ViewHolder {

        final TextView text;

        ViewHolder(TextView text) {
            super(text);
            this.text = text;
            text.setOnClickListener(v -> setSelectedIndex(getAdapterPosition()));
        }
    }
}
