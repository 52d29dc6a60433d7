/*
 * Fills a list of hour rows. Each row shows a label from the given array, the matching entry of
 * the shared ampm array, and an on or off switch image. The switch state comes from the stored
 * boolean whose key is the row position, and a key that was never saved shows as on.
 */
package dradaria.speaking.clock.util;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import dradaria.speaking.clock.R;

public class RAKTA_SPEAKING_CLOCK_ListViewAdapter extends BaseAdapter {

    Context con;
    String[] arr;

    public RAKTA_SPEAKING_CLOCK_ListViewAdapter(Context con, String[] ar) {
        this.con = con;
        arr = ar;
    }


    @Override
    public int getCount() {
        return arr.length;
    }

    @Override
    public Object getItem(int i) {
        return arr[i];
    }

    @Override
    public long getItemId(int i) {
        return 0;
    }

    @Override
    public int getViewTypeCount() {
        // Because getItemViewType returns the position, every row is its own view type, so a
        // recycled view is only handed back for the same position. An empty array falls back to
        // the base count.
        return getCount() > 0 ? getCount() : super.getViewTypeCount();
    }

    @Override
    public int getItemViewType(int position) {
        return position;
    }

    @Override
    public View getView(int i, View view, ViewGroup viewGroup) {

        MyViewHolder mh;

        if (view == null) {

            LayoutInflater inflater = (LayoutInflater) con.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

            view = inflater.inflate(R.layout.rakta_speaking_clock_list_item_spin, viewGroup, false);

            mh = new MyViewHolder(view);

            view.setTag(mh);
        } else {

            mh = (MyViewHolder) view.getTag();

        }

        mh.tv.setText(arr[i]);

        // The ampm array must have at least as many entries as arr, since both are indexed by the
        // same position.
        mh.tvampm.setText(RAKTA_SPEAKING_CLOCK_Constant.ampm[i]);

        // The key is the position as text, such as "13", the same form the alarm receiver uses for
        // the hour it announces.
        Boolean hourOn = RAKTA_SPEAKING_CLOCK_Sp.getBoolean(con, RAKTA_SPEAKING_CLOCK_Constant.prefname, "" + i);

        if (hourOn) {
            mh.iv.setImageResource(R.drawable.switch_on);
        } else {
            mh.iv.setImageResource(R.drawable.switch_off);
        }

        return view;

    }

    /**
     * Caches the three child views in the row's tag, so getView does not look them up again when a
     * view is reused.
     */
    class MyViewHolder {

        TextView tv, tvampm;
        ImageView iv;


        MyViewHolder(View v) {

            iv = v.findViewById(R.id.ivhour);
            tv = v.findViewById(R.id.tvitem);
            tvampm = v.findViewById(R.id.tvampm);

        }

    }

}
