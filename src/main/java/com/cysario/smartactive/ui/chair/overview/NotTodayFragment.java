package com.cysario.smartactive.ui.chair.overview;

import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.cysario.smartactive.R;
import com.cysario.smartactive.helpers.FontManager;

/**
 * A simple {@link Fragment} subclass showing the "not today" layout.
 *
 */
public class NotTodayFragment extends Fragment {

    /**
     * Takes no arguments, so a framework recreation through the empty constructor gives the same
     * screen.
     */
    public static NotTodayFragment newInstance() {
        return new NotTodayFragment();
    }

    public NotTodayFragment() {
        // Required empty public constructor
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_nottoday, container, false);

        ((TextView) view.findViewById(R.id.txtNotToday)).setTypeface(FontManager.getInstance().getLightFont(getActivity().getApplicationContext()));

        return view;
    }


}
