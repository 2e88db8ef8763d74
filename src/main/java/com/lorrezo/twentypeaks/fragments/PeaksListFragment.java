/*
 * Shows the peaks stored in the database as a list, with radio buttons that narrow the list by
 * region. Each row shows the peak's number, name, last photo, a difficulty icon and a lock
 * overlay. onCreateView sets up a custom action bar with a Map button and finds the drawer's
 * counter views. It then reads the current peak id, loads the peaks and attaches the filter
 * listener. Two lists are shared: peaks holds everything and filtredPeaks is what the adapter
 * draws. Tapping a row opens PeakFragment, and the Map button opens BigMapFragment with the full
 * list.
 */
package com.lorrezo.twentypeaks.fragments;

import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.design.widget.NavigationView;
import android.support.v4.app.Fragment;
import android.support.v7.app.ActionBar;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.lorrezo.twentypeaks.MainActivity;
import com.lorrezo.twentypeaks.R;
import com.lorrezo.twentypeaks.classes.DBHelper;
import com.lorrezo.twentypeaks.classes.SharedPrefsHelper;
import com.lorrezo.twentypeaks.model.PeakModel;
import com.lorrezo.twentypeaks.model.UserModel;

import java.util.ArrayList;

public class PeaksListFragment extends Fragment {

    RadioGroup radioGroup;
    ListView lv_peaks;
    PeaksAdapter adapter;
    /**
     * peaks keeps database order, and a peak's index in it plus one is the number shown on its row
     * and passed on as "nn". filtredPeaks is either this same list object or a new subset from
     * getByFilter.
     */
    ArrayList<PeakModel> peaks = new ArrayList<>();
    ArrayList<PeakModel> filtredPeaks = new ArrayList<>();
    TextView tv_active;
    TextView tv_completed;
    Button bt_action;
    NavigationView navigationView;
    UserModel user;
    /**
     * -1 means no current peak is stored; any other id makes getView lock every paid peak whose id
     * differs from it.
     */
    int currentPeak = -1;


    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_peaks_list, container, false);
        radioGroup = (RadioGroup) view.findViewById(R.id.radio_group);
        lv_peaks = (ListView) view.findViewById(R.id.lv_peaks);
        adapter = new PeaksAdapter();
        lv_peaks.setAdapter(adapter);
        lv_peaks.setOnItemClickListener(onPeakClick);

        ActionBar bar = ((MainActivity) getActivity()).getSupportActionBar();


        ((MainActivity) getActivity()).lockDrawer(false);

        // getView only checks user for null: with no stored user, every row is treated as unpaid
        // and drawn locked.
        user = SharedPrefsHelper.getInstance(getActivity()).getUserInfo();

        if (bar != null) {
            bar.setDefaultDisplayHomeAsUpEnabled(false);
            bar.setDisplayHomeAsUpEnabled(false);
            bar.setDisplayShowCustomEnabled(true);
            View ab = LayoutInflater.from(getActivity()).inflate(R.layout.custom_action_bar, null);

            bar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
            ActionBar.LayoutParams lp = new
                    ActionBar.LayoutParams(ActionBar.LayoutParams.MATCH_PARENT,
                    ActionBar.LayoutParams.MATCH_PARENT);

            bar.setCustomView(ab, lp);

            bar.show();

            // loadPeaks calls bt_action without a null check, so this lookup has to find the
            // button before loadPeaks runs at the end of onCreateView.
            bt_action = (Button) bar.getCustomView().findViewById(R.id.bt_action);
            if (bt_action != null) {
                bt_action.setVisibility(View.VISIBLE);
                bt_action.setText("Map");
                bt_action.setOnClickListener(onMapClick);
            }

            TextView tv_title = (TextView) bar.getCustomView().findViewById(R.id.tv_title);
            if (tv_title != null) {
                tv_title.setText("Twenty peaks");
            }
        }
        // If the drawer or its header is missing, tv_active and tv_completed stay null and
        // loadPeaks skips writing the counters.
        navigationView = (NavigationView) getActivity().findViewById(R.id.nav_view);
        if (navigationView != null) {
            if (navigationView.getHeaderView(0) != null) {
                tv_active = (TextView) navigationView.getHeaderView(0).findViewById(R.id.tv_active);
                tv_completed = (TextView) navigationView.getHeaderView(0).findViewById(R.id.tv_completed);
            }
        }


        SharedPrefsHelper sharedPrefsHelper = new SharedPrefsHelper(getActivity());
        // currentPeak is read before loadPeaks, so it is already set when the adapter first draws
        // rows.
        currentPeak = sharedPrefsHelper.getCurrentPeakId();
        loadPeaks();
        // The listener is attached only after loadPeaks, so any filter change works on a loaded
        // list.
        radioGroup.setOnCheckedChangeListener(onCheckedChangeListener);
        return view;
    }

    RadioGroup.OnCheckedChangeListener onCheckedChangeListener = new RadioGroup.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(RadioGroup group, int checkedId) {
            // A cleared selection and "all" both point filtredPeaks at peaks itself without
            // copying it; the region cases build a new list each time.
            switch (checkedId) {
                // selection cleared
                case -1: {
                    filtredPeaks = peaks;
                    break;
                }
                case R.id.rb_all: {
                    filtredPeaks = peaks;
                    break;
                }
                case R.id.rb_north: {
                    filtredPeaks = getByFilter("north");
                    break;
                }
                case R.id.rb_center: {
                    filtredPeaks = getByFilter("center");
                    break;
                }
                case R.id.rb_south: {
                    filtredPeaks = getByFilter("south");
                    break;
                }
            }
            adapter.notifyDataSetChanged();
        }
    };

    /**
     * Builds a new list of the peaks whose position equals region, keeping their order; calling
     * equals on region means a null position never matches instead of throwing. For example,
     * positions north, south, north give the first and third peaks for "north", and those rows
     * still show 1 and 3.
     */
    private ArrayList<PeakModel> getByFilter(String region) {
        ArrayList<PeakModel> result = new ArrayList<>();
        for (PeakModel model : peaks) {
            if (region.equals(model.position)) {
                result.add(model);
            }
        }
        return result;
    }


    /**
     * Every method reads the filtredPeaks field on each call, so reassigning that field and
     * calling notifyDataSetChanged is enough to switch what is shown.
     */
    class PeaksAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            return filtredPeaks.size();
        }

        @Override
        public PeakModel getItem(int position) {
            return filtredPeaks.get(position);
        }

        @Override
        public long getItemId(int position) {
            // Every row reports id 0; the click listener ignores the id and takes the peak from
            // the row's view holder.
            return 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // A holder is made only when a row is inflated, and recycled rows reuse it, so each
            // field below must be reset on every call or the previous peak's values would remain.
            if (convertView == null) {
                convertView = LayoutInflater.from(getActivity()).inflate(R.layout.peack_list_item, parent, false);
                PeakViewHolder viewHolder = new PeakViewHolder();
                viewHolder.tv_peak_name = (TextView) convertView.findViewById(R.id.tv_peack_name);
                viewHolder.tv_n = (TextView) convertView.findViewById(R.id.tv_n);
                viewHolder.iv_peak = (ImageView) convertView.findViewById(R.id.iv_peak);
                viewHolder.iv_dificult = (ImageView) convertView.findViewById(R.id.iv_dificult);
                viewHolder.fl_lock = (FrameLayout) convertView.findViewById(R.id.fl_lock);
                convertView.setTag(viewHolder);
            }

            // A peak counts as completed only when its first user entry has status 1; an empty
            // user list leaves it not completed.
            boolean isCompleted = false;
            if (getItem(position).user.size() > 0) {
                if (getItem(position).user.get(0).status == 1) {
                    isCompleted = true;
                } else {
                    isCompleted = false;
                }
            }

            // A peak counts as paid only when a user is stored and the peak's own status is 1.
            boolean isPayed = false;
            if (user != null) {
                if (getItem(position).status == 1) {
                    isPayed = true;
                } else {
                    isPayed = false;
                }
            }

            final PeakViewHolder viewHolder = (PeakViewHolder) convertView.getTag();
            // The image is cleared first so that a recycled row for a peak with no photos does not
            // keep an earlier peak's picture.
            viewHolder.iv_peak.setImageDrawable(null);
            // The number comes from the peak's place in the full list, not the filtered position,
            // so it stays the same under any filter; indexOf scans peaks for each drawn row.
            viewHolder.tv_n.setText("" + (peaks.indexOf(getItem(position)) + 1));
            viewHolder.tv_peak_name.setTextColor(Color.WHITE);

            // Shows the last photo in the list. If loading throws, it runs a garbage collection
            // and tries once more, and a second failure is not caught.
            if (getItem(position).photos.size() > 0) {
                try {
                    viewHolder.iv_peak.setImageURI(Uri.parse(getItem(position).photos.get(getItem(position).photos.size() - 1)));
                } catch (Exception ex) {
                    System.gc();
                    viewHolder.iv_peak.setImageURI(Uri.parse(getItem(position).photos.get(getItem(position).photos.size() - 1)));
                }
            }

            viewHolder.tv_peak_name.setText(getItem(position).name);

            viewHolder.model = getItem(position);

            if (isCompleted) {
                viewHolder.tv_peak_name.setTextColor(getResources().getColor(R.color.colorAccent));
            } else {
                viewHolder.tv_peak_name.setTextColor(Color.WHITE);
            }

            if (getItem(position).difficulty == 0) {
                viewHolder.iv_dificult.setImageResource(R.drawable.icn_lvl_1a_white);
                if (isCompleted) {
                    viewHolder.iv_dificult.setImageResource(R.drawable.icn_lvl_1b);
                } else {
                    viewHolder.iv_dificult.setImageResource(R.drawable.icn_lvl_1a);
                }
            }
            if (getItem(position).difficulty == 1) {
                viewHolder.iv_dificult.setImageResource(R.drawable.icn_lvl_2a_white);
                if (isCompleted) {
                    viewHolder.iv_dificult.setImageResource(R.drawable.icn_lvl_2b);
                } else {
                    viewHolder.iv_dificult.setImageResource(R.drawable.icn_lvl_2a);
                }
            }
            if (getItem(position).difficulty == 2) {
                viewHolder.iv_dificult.setImageResource(R.drawable.icn_lvl_3a_white);
                if (isCompleted) {
                    viewHolder.iv_dificult.setImageResource(R.drawable.icn_lvl_3b);
                } else {
                    viewHolder.iv_dificult.setImageResource(R.drawable.icn_lvl_3a);
                }
            }


            // Final row state: an unpaid peak is locked, with a gray name and icon variant 1. A
            // paid peak is also locked if a different peak is current. Otherwise it is unlocked,
            // with a white name and variant 0, or accent colour and variant 2 when completed. For
            // example, with currentPeak 5, a paid peak with id 7 is locked, while id 5 or no
            // current peak leaves it open.
            if (!isPayed) {
                viewHolder.fl_lock.setVisibility(View.VISIBLE);
                viewHolder.tv_peak_name.setTextColor(Color.DKGRAY);
                viewHolder.iv_dificult.setImageResource(getDifficultyImage(getItem(position), 1));
            } else {
                viewHolder.fl_lock.setVisibility(View.GONE);
                viewHolder.tv_peak_name.setTextColor(Color.WHITE);
                viewHolder.iv_dificult.setImageResource(getDifficultyImage(getItem(position), 0));
                if (currentPeak != -1 && currentPeak != (getItem(position).id)) {
                    viewHolder.fl_lock.setVisibility(View.VISIBLE);
                    viewHolder.tv_peak_name.setTextColor(Color.DKGRAY);
                    viewHolder.iv_dificult.setImageResource(getDifficultyImage(getItem(position), 1));
                } else {
                    viewHolder.fl_lock.setVisibility(View.GONE);
                    if (!isCompleted) {
                        viewHolder.tv_peak_name.setTextColor(Color.WHITE);
                        viewHolder.iv_dificult.setImageResource(getDifficultyImage(getItem(position), 0));
                    } else {
                        viewHolder.tv_peak_name.setTextColor(getResources().getColor(R.color.colorAccent));
                        viewHolder.iv_dificult.setImageResource(getDifficultyImage(getItem(position), 2));
                    }
                }
                if (getItem(position).status == 0) {
                    viewHolder.fl_lock.setVisibility(View.VISIBLE);
                    viewHolder.tv_peak_name.setTextColor(Color.DKGRAY);
                    viewHolder.iv_dificult.setImageResource(getDifficultyImage(getItem(position), 1));
                }
            }
            return convertView;
        }
    }

    AdapterView.OnItemClickListener onPeakClick = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            final Bundle bundle = new Bundle();
            // The peak comes from the tapped row's holder, which is the filtered entry at that
            // position.
            PeakViewHolder viewHolder = (PeakViewHolder) view.getTag();
            PeakModel peak = viewHolder.model;
            bundle.putSerializable("peak", peak);
            // The position is looked up in the full list, so "nn" matches the number on the row.
            // The first peak (pos 0) is opened even for users who have not paid.
            int pos = peaks.indexOf(peak);

            bundle.putInt("nn", pos + 1);
            boolean opened = false;
            // Here access depends on the stored isPayedUser flag, not on the per-peak status that
            // getView uses for the row lock.
            if(SharedPrefsHelper.getInstance(getActivity()).isPayedUser()){
                opened=true;
            }else if(pos==0){
                opened=true;
            }
            bundle.putBoolean("opened", opened);
            PeakFragment peakFragment = new PeakFragment();
            peakFragment.setArguments(bundle);
            // The transaction is added to the back stack so Back returns here; the list's view is
            // then created again and onCreateView reloads the peaks.
            getActivity().getSupportFragmentManager().beginTransaction().
                    addToBackStack("peak_about").replace(R.id.container,peakFragment).commit();
        }
    };

    View.OnClickListener onMapClick = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            Fragment fragment = new BigMapFragment();
            Bundle bundle = new Bundle();
            // The map always gets the full list, whatever region filter is selected.
            bundle.putSerializable("peaks", peaks);
            fragment.setArguments(bundle);
            getActivity().getSupportFragmentManager().beginTransaction().replace(R.id.container, fragment).addToBackStack("map").commit();
        }
    };

    /**
     * Replaces both lists with a fresh database result, resets the filter to all peaks and
     * refreshes the drawer counters. The counts run over the whole list: completed means the first
     * user entry has status 1, and active means the peak's status is 1. For example, statuses 1,
     * 1, 0 with one completed peak give "Completed: 1" and "Active: 2".
     */
    private void loadPeaks() {

        bt_action.setEnabled(false);
        peaks = DBHelper.getAllPeaks(getActivity());
        // This resets the shown list to every peak without changing the radio selection.
        filtredPeaks = peaks;
        adapter.notifyDataSetChanged();
        bt_action.setEnabled(true);
        int complete = 0;
        int active = 0;
        for (PeakModel model : peaks) {
            if (model.user.size() > 0) {
                if (model.user.get(0).status == 1) complete++;
            }
            if (model.status == 1) active++;
        }
        if(tv_active != null && tv_completed != null){
            tv_completed.setText("Completed: " + complete);
            tv_active.setText("Active: " + active);
        }
    }

    /**
     * Caches a row's child views and the peak it currently shows, and onPeakClick reads that peak
     * back from the tag.
     */
    static class PeakViewHolder {
        TextView tv_n;
        TextView tv_peak_name;
        ImageView iv_peak;
        ImageView iv_dificult;
        FrameLayout fl_lock;
        PeakModel model;
    }

    /**
     * Maps a peak's difficulty (0–2) and a variant to a drawable: 0 is the white icon, 1 the
     * locked icon, and 2 the completed icon. Any other difficulty or variant returns 0.
     */
    int getDifficultyImage(PeakModel peakModel, int color) {
        if (peakModel.difficulty == 0) {
            if (color == 0) {
                return R.drawable.icn_lvl_1a_white;
            } else if (color == 1) {
                return R.drawable.icn_lvl_1a;
            } else if (color == 2) {
                return R.drawable.icn_lvl_1b;
            }
        }
        if (peakModel.difficulty == 1) {
            if (color == 0) {
                return R.drawable.icn_lvl_2a_white;
            } else if (color == 1) {
                return R.drawable.icn_lvl_2a;
            } else if (color == 2) {
                return R.drawable.icn_lvl_2b;
            }
        }
        if (peakModel.difficulty == 2) {
            if (color == 0) {
                return R.drawable.icn_lvl_3a_white;
            } else if (color == 1) {
                return R.drawable.icn_lvl_3a;
            } else if (color == 2) {
                return R.drawable.icn_lvl_3b;
            }
        }
        return 0;
    }
}
