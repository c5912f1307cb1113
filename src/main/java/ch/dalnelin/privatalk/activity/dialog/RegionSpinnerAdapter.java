package ch.dalnelin.privatalk.activity.dialog;

import android.content.Context;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.ArrayList;

/**
 * Adapter for the region spinner
 */
public class RegionSpinnerAdapter extends ArrayAdapter<String> {

    public RegionSpinnerAdapter(Context context, int textViewResourceId, ArrayList<String> objects) {

        super(context, textViewResourceId, objects);
    }

    /**
     * Row 0 is a hint and is drawn gray; all other rows are drawn white.
     */
    @Override
    public View getDropDownView(int position, @Nullable View convertView, @NonNull ViewGroup parent) {

        View view = super.getDropDownView(position, convertView, parent);
        TextView tv = (TextView) view;

        if (position == 0) {

            // Set the hint text color gray
            tv.setTextColor(Color.GRAY);

        } else {

            tv.setTextColor(Color.WHITE);
        }

        return view;
    }

    /**
     * Matches the gray row above: only row 0 cannot be selected.
     */
    @Override
    public boolean isEnabled(int position) {

        // Disable the first item from Spinner
        // First item will be use for hint
        return position != 0;
    }
}
