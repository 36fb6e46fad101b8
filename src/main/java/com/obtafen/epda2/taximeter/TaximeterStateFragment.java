/*
 * Shows the taximeter state as a colored status light plus the taximeter version text, reading
 * both through TaximeterCpAdapter. While the fragment is resumed, an observer on the state URI
 * rereads the state on each change. onPause removes the observer; onResume registers a new one and
 * draws the current state at once. The host context must implement OnFragmentInteractionListener,
 * or attaching fails.
 */
package com.obtafen.epda2.taximeter;

import android.content.ContentResolver;
import android.content.Context;
import android.database.ContentObserver;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import com.obtafen.epda2.Blinki;
import com.obtafen.epda2.R;
import com.obtafen.taximeter.TaximeterCp;
import com.obtafen.taximeter.TaximeterCpAdapter;
import com.obtafen.taximeter.TaximeterState;

/**
 * Shows the taximeter connection state and version.
 */
public class TaximeterStateFragment extends Fragment {
    /**
     * Created in onCreate; the observer's onChange uses it, so it must exist before the observer is
     * registered.
     */
    TaximeterCpAdapter adapter;
    private OnFragmentInteractionListener listener;
    /**
     * Created with the Looper of the constructing thread, so onChange is delivered on that thread;
     * the view updates in onChange need that to be the UI thread.
     */
    private Handler handler = new Handler();
    ContentObserver contentObserver;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Failing at attach time reveals a host that lacks the interface before any view exists.
        if (context instanceof OnFragmentInteractionListener) {
            this.listener = (OnFragmentInteractionListener) context;
        } else {
            throw new RuntimeException(context.toString()
                    + " must implement OnFragmentInteractionListener");
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            getArguments().getString("param1");
            getArguments().getString("param2");
        }
        // The adapter is built once per fragment creation and reused by the observer that each
        // later onResume registers.
        adapter = new TaximeterCpAdapter(getContext());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_taximeter_state, container, false);
        return view;
    }



    @Override
    public void onDetach() {
        super.onDetach();
    }

    @Override
    public void onPause() {
        super.onPause();

        ContentResolver resolver = getContext().getContentResolver();
        // After this no change notifications reach the fragment until onResume registers a new observer.
        resolver.unregisterContentObserver(contentObserver);
        contentObserver = null;
    }

    @Override
    public void onResume() {
        super.onResume();

        final ContentResolver resolver = getContext().getContentResolver();
        // A new observer is built on each resume, so the one onPause dropped is never reused.
        contentObserver = new ContentObserver(handler) {
            @Override
            public boolean deliverSelfNotifications() {
                return false;
            }

            @Override
            public void onChange(boolean selfChange) {
                super.onChange(selfChange);
                // Rereads the whole state on every notification and sets both the on and the off
                // color from state.status.
                final TaximeterState state = adapter.readState();
                // A notification can arrive while getView() gives no view; then nothing is updated.
                View view = getView();
                if (view == null)
                    return;
                Blinki blinker = (Blinki)view.findViewById(R.id.blinkiTaximeterStatus);
                if (blinker == null)
                    return;

                // A null state shows white and returns before the version text is touched, so the
                // text keeps whatever it showed last.
                if(state == null) {
                    blinker.setOffColor(Color.WHITE);
                    blinker.setOnColor(Color.WHITE);
                    blinker.turnOn();
                    return;
                }
                else {
                    // Status codes map to colors: 2 and 4 to connecting, 5 to 9 to receiving, 10
                    // and 11 to stopping, and any other value to white. For example, status 7 sets
                    // the receiving color for both on and off.
                    switch (state.status) {
                    case 2:
                    case 4:
                        blinker.setOnColor(ContextCompat.getColor(getContext(), R.color.taximterBlinkiConnecting));
                        blinker.setOffColor(ContextCompat.getColor(getContext(), R.color.taximterBlinkiConnecting));
                        break;
                    case 5:
                    case 6:
                    case 7:
                    case 8:
                    case 9:
                        blinker.setOnColor(ContextCompat.getColor(getContext(), R.color.taximterBlinkiReceiving));
                        blinker.setOffColor(ContextCompat.getColor(getContext(), R.color.taximterBlinkiReceiving));
                        break;
                    case 10:
                    case 11:
                        blinker.setOnColor(ContextCompat.getColor(getContext(), R.color.taximterBlinkiStopping));
                        blinker.setOffColor(ContextCompat.getColor(getContext(), R.color.taximterBlinkiStopping));
                        break;
                    default:
                        blinker.setOffColor(Color.WHITE);
                        blinker.setOnColor(Color.WHITE);
                        break;
                    }
                }
                blinker.turnOn();

                /* Show Taximeter version. */
                TextView taximeterView = (TextView)getView().findViewById(R.id.textViewTaximeter);
                if (taximeterView == null)
                    return;
                // With a serial, the version string is formatted with it; without one, the plain
                // taximeter label is shown.
                if (state.serial != null) {
                    taximeterView.setText(getString(R.string.gui_taximeter_cb_version_format, state.serial));
                }
                else {
                    taximeterView.setText(R.string.gui_taximeter);
                }
            }
        };
        // Only the state URI and its descendants are watched, so records changes do not reach this
        // fragment.
        resolver.registerContentObserver(TaximeterCp.stateUri(), true, contentObserver);
        // Calling onChange directly draws the current state right away instead of waiting for the
        // first change notification.
        contentObserver.onChange(false);
    }

    /**
     * Must be implemented by the context this fragment is attached to.
     */
    public interface OnFragmentInteractionListener {
        /**
         * The fragment stores the host as its listener but calls no method on it.
         */
        void onFragmentInteraction(android.net.Uri uri);
    }
}
