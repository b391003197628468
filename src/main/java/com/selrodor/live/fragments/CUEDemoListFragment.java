/*
 * Shows a list of demo items built from CUE data and runs the chosen demo as a child "flow"
 * fragment inside the cue_demo_flow container. Tapping a row, or calling triggerTone, replaces the
 * flow fragment and pushes a back-stack entry named DEMO_FLOW_TAG. A back-stack listener hides the
 * toolbar while any child fragment exists and restarts tone listening once none are left.
 * Permission and controller calls from child fragments are forwarded to the listeners obtained in
 * onAttach. triggerTone needs onActivityCreated to have run first, because that is where
 * mCUEFragmentManager is built.
 */
package com.selrodor.live.fragments;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.CallSuper;
import androidx.annotation.Keep;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.cue.content.DemoItems;
import app.cue.content.DemoItems.DemoItem;

import com.selrodor.live.CUEController;
import com.selrodor.live.CUEControllerHolder;
import com.selrodor.live.CUEFragmentManager;
import com.selrodor.live.CUEPermissionController;
import com.selrodor.live.R;
import com.selrodor.live.model.CUEData;
import com.selrodor.live.model.CUETone;
import com.selrodor.live.utils.SupportFragmentUtils;

import java.util.List;

/**
 * Implements the permission and controller-holder interfaces itself and passes each call on to the
 * listeners found for this fragment.
 */
@Keep
public class CUEDemoListFragment extends BaseCueFragment implements
        CUEDemoTriggerFragment.DemoLoadingListener, CUEPermissionController, CUEControllerHolder {
    private static final boolean DEBUG = false;



    private static final String TAG = CUEDemoListFragment.class.getSimpleName();
    /**
     * Serves both as the flow fragment's tag and as the name of each back-stack entry, so one name
     * finds the current flow fragment and clears the flow entries.
     */
    private static final String DEMO_FLOW_TAG = "cue-demo";

    /**
     * Both delegates stay null until onAttach sets them, so the forwarding methods below depend on
     * attachment.
     */
    private CUEPermissionController mPermissionController;
    private CUEControllerHolder mCueControllerHolder;
    private DemoItemAdapter mAdapter;
    private RecyclerView mList;
    private View mToolbar;
    /**
     * Wraps the child fragment manager; triggerTone uses it to pick the fragment for a tone.
     */
    private CUEFragmentManager mCUEFragmentManager;

    @Keep
    public static CUEDemoListFragment newInstance() {
        return new CUEDemoListFragment();
    }

    /**
     * Counts any child fragment, not only the one tagged DEMO_FLOW_TAG; the list is empty once the
     * last flow entry has been popped.
     */
    private boolean isFlowStarted() {
        return !getChildFragmentManager().getFragments().isEmpty();
    }

    /**
     * Using replace plus addToBackStack means each back press undoes one flow step, and each
     * commit fires the back-stack listener set up in onAttach.
     */
    private void showFlowFragment(@NonNull Fragment fragment) {
        getChildFragmentManager().beginTransaction()
                .replace(R.id.cue_demo_flow, fragment, DEMO_FLOW_TAG)
                .addToBackStack(DEMO_FLOW_TAG)
                .commit();
    }

    @Override
    public boolean isRunning() {
        // Only a flow fragment that is a RunningFragment can report running; any other child, or
        // none, gives false.
        Fragment current = getChildFragmentManager().findFragmentByTag(DEMO_FLOW_TAG);
        if (current instanceof RunningFragment) {
            return ((RunningFragment) current).isRunning();
        } else {
            return false;
        }
    }

    @CallSuper
    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        FragmentManager fragmentManager = getChildFragmentManager();
        mCUEFragmentManager = new CUEFragmentManager(fragmentManager, DEMO_FLOW_TAG);
    }

    @CallSuper
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        mPermissionController = SupportFragmentUtils.getListener(this, CUEPermissionController.class);
        mCueControllerHolder = SupportFragmentUtils.getListener(this, CUEControllerHolder.class);

        FragmentManager fragmentManager = getChildFragmentManager();

        // Runs after each flow push or pop; it uses mToolbar, so the view from onCreateView must
        // exist by then.
        fragmentManager.addOnBackStackChangedListener(new FragmentManager.OnBackStackChangedListener() {
            @Override
            public void onBackStackChanged() {
                boolean flowStarted = isFlowStarted();
                mToolbar.setVisibility(flowStarted ? View.GONE : View.VISIBLE);

                if (!flowStarted) {
                    // Tone listening restarts only after the flow has fully unwound.
                    startToneListening();
                }
            }
        });
    }

    @Override
    public boolean onBackPressed() {
        // Returning false with no flow lets the host handle the back press instead.
        if (!isFlowStarted()) {
            return false;
        }

        return SupportFragmentUtils.handleBackPress(getChildFragmentManager());
    }


    /**
     * -----------------------
     * MARK: BaseCueFragment
     * -----------------------
     */

    @Override
    protected int getCameraType() {
        return Integer.MIN_VALUE;
    }

    @CallSuper
    @Override
    protected void onCUEDataUpdate(@NonNull CUEData cueData) {
        // The adapter and layout manager are rebuilt on every data update, replacing whatever list
        // was shown before.
        List<DemoItem> demoItems = DemoItems.getDemoItems(cueData);

        mAdapter = new DemoItemAdapter(requireContext(), demoItems, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Maps the clicked row view back to its adapter position, which then indexes the
                // current adapter's items.
                int itemPosition = mList.getChildAdapterPosition(v);
                DemoItem demoItem = mAdapter.getItem(itemPosition);

                String triggerId = demoItem.getTrigger();

                // Each tap opens a new flow step for that item's trigger on top of the back stack.
                showFlowFragment(CUEDemoTriggerFragment.newInstance(triggerId));
            }
        });

        LinearLayoutManager layoutManager = new LinearLayoutManager(requireContext(), LinearLayoutManager.VERTICAL, false);
        mList.setLayoutManager(layoutManager);
        mList.setAdapter(mAdapter);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // The list and toolbar are captured here because onCUEDataUpdate and the back-stack
        // listener use them later.
        View view = inflater.inflate(R.layout.cue_fragment_demo_list, container, false);

        mList = view.findViewById(R.id.cue_demo_list);
        mToolbar = view.findViewById(R.id.app_bar_container);

        return view;
    }

    /**
     * -----------------------
     * MARK: CUEPermissionController
     * -----------------------
     */
    @Override
    public void onPermissionsAccepted() {
        mPermissionController.onPermissionsAccepted();
    }

    @Override
    public void onStart() {
        super.onStart();
        // Demo mode is set again on every start, after the holder has been obtained in onAttach.
        setMode(CUEController.MODE_DEMO);
    }

    @Override
    public void requestPermissions(String[] permissions) {
        mPermissionController.requestPermissions(permissions);
    }


    /**
     * -----------------------
     * MARK: CUEControllerHolder
     * -----------------------
     */
    @Override
    public void setMode(int mode) {
        mCueControllerHolder.setMode(mode);
    }

    @Override
    public void startToneListening() {
        mCueControllerHolder.startToneListening();
    }

    @Override
    public void stopToneListening() {
        mCueControllerHolder.stopToneListening();
    }

    public void triggerTone(@Nullable CUETone tone) {
        // With the inclusive flag, popping by DEMO_FLOW_TAG removes the existing flow entries, so
        // the triggered demo becomes the only flow step instead of stacking on older ones.
        getChildFragmentManager().popBackStack(DEMO_FLOW_TAG, FragmentManager.POP_BACK_STACK_INCLUSIVE);
        // The tone, which may be null, is passed on as given; CUEFragmentManager decides which
        // fragment represents it.
        Fragment demoFragment = mCUEFragmentManager.triggerDemoTone(tone);
        showFlowFragment(demoFragment);
    }

    /**
     * -----------------------
     * MARK: DemoLoadingListener
     * -----------------------
     */

    @Override
    public void onDemoLoadingFinished(@NonNull String triggerId) {
    }

    /**
     * Adapter that holds available demo items
     */
    private static class DemoItemAdapter extends RecyclerView.Adapter<DemoItemAdapter.DemoItemViewHolder> {
        private final LayoutInflater inflater;
        private final View.OnClickListener clickListener;
        private final List<DemoItem> items;

        /**
         * Positions handed to onBindViewHolder and getItem index directly into this list.
         */
        private DemoItemAdapter(Context context, List<DemoItem> items, View.OnClickListener clickListener) {
            this.inflater = LayoutInflater.from(context);
            this.clickListener = clickListener;
            this.items = items;
        }

        @Override
        public DemoItemAdapter.DemoItemViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view = inflater.inflate(R.layout.cue_li_demo_item, parent, false);
            // The same listener is set on every row; it finds the item from the row's position, so
            // rows need no per-item state.
            view.setOnClickListener(clickListener);
            return new DemoItemViewHolder(view);
        }

        @Override
        public void onBindViewHolder(DemoItemAdapter.DemoItemViewHolder viewHolder, int pos) {
            DemoItem item = items.get(pos);
            viewHolder.titleView.setText(item.getTitle());
            viewHolder.descriptionView.setText(item.getDescription());
            viewHolder.iconView.setImageResource(item.getIconRes());
            viewHolder.personsView.setImageResource(item.getPersonsRes());
        }

        @Override
        public int getItemCount() {
            return items.size();
        }

        /**
         * Expects a position from 0 to getItemCount() - 1, as supplied by the click handler.
         */
        DemoItem getItem(int position) {
            return items.get(position);
        }

        /**
         * Looks the four child views up once per row so binding only sets their content.
         */
        private static class DemoItemViewHolder extends RecyclerView.ViewHolder {
            private final TextView titleView;
            private final TextView descriptionView;
            private final ImageView iconView;
            private final ImageView personsView;

            DemoItemViewHolder(View view) {
                super(view);
                titleView = view.findViewById(R.id.cue_demo_item_title);
                descriptionView = view.findViewById(R.id.cue_demo_item_description);
                iconView = view.findViewById(R.id.cue_demo_item_icon);
                personsView = view.findViewById(R.id.cue_demo_item_persons);
            }
        }
    }


}
