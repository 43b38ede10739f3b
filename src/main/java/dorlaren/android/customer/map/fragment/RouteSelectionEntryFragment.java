package dorlaren.android.customer.map.fragment;

import android.app.Fragment;

public class RouteSelectionEntryFragment extends Fragment {

    /*
     * Callback interface for activities that offer one button per route.
     */
    public interface RouteSelectionEntryListener {
        void onRouteButtonPressed(String routeName);
    }
}
