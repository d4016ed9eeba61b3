package com.ixvonix.base;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

/**
 * Base fragment that keeps its root view and loads data once it becomes visible to the user
 */
public abstract class BaseFragment extends Fragment {

    protected boolean userVisible;
    private View rootView;
    private Context context;
    private Context activity;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        this.context = context;
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        if (getUserVisibleHint()) {
            userVisible = true;
            onVisible();
        } else {
            userVisible = false;
            onInvisible();
        }
    }

    /**
     * Called when the fragment becomes visible; loads the data
     */
    protected void onVisible() {
        loadData();
    }

    protected abstract void loadData();

    /**
     * Fragment disappears
     */
    protected void onInvisible() {

    }

    /**
     * Looks the id up under getView(), so it only works once that view exists.
     */
    public View findView(int resId) {
        return getView().findViewById(resId);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Kept as a plain Context; it is assigned here and not read in this class.
        activity = getActivity();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // The root view is built once and reused, so a later onCreateView returns the same view
        // with its state instead of inflating again.
        if (rootView == null) {
            rootView = createView(inflater, container, savedInstanceState);

        }
        return rootView;
    }

    /**
     * Creates the root view
     */
    protected abstract View createView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState);

}
