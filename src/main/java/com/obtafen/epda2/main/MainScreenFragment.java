/*
 * Draws the four text lines of the main screen from an activity-scoped EPdaFsmViewModel and sends
 * user input back to it. onActivityCreated fetches the view model, wires the third-line edit field
 * and the dictate button, and subscribes observers. Those observers copy each LiveData value into
 * its view and swap the third line between a read-only TextView and an editable layout. Edits to
 * the field go to the view model's transaction, dictated speech comes back through
 * onActivityResult and is appended to the field, and a double tap on any text line is reported to
 * the view model. Views are looked up through findCachedView, whose cache is cleared when the view
 * is destroyed.
 */
package com.obtafen.epda2.main;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.lifecycle.Observer;
import androidx.lifecycle.ViewModelProvider;

import com.obtafen.epda2.R;
import com.obtafen.epda2.ViewIds;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public final class MainScreenFragment extends Fragment {
    private EPdaFsmViewModel mainFsm;
    private GestureDetector gestureDetector;
    /**
     * Maps view ids to views found in the current view hierarchy; findCachedView creates it
     * lazily.
     */
    private HashMap viewCache;

    /**
     * Static accessors that let the anonymous listeners below reach the fragment's fields.
     */
    public static final GestureDetector getGestureDetector(final MainScreenFragment fragment) {
        return fragment.gestureDetector;
    }


    public static final EPdaFsmViewModel getMainFsm(final MainScreenFragment fragment) {
        return fragment.mainFsm;
    }

    @Override
    public void onActivityCreated(final Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        FragmentActivity activity = this.requireActivity();
        final Application application = this.requireActivity().getApplication();
        // Scoping to the activity gives every fragment of that activity the same EPdaFsmViewModel
        // instance.
        ViewModelProvider.AndroidViewModelFactory vmFactory = new ViewModelProvider.AndroidViewModelFactory(application);
        this.mainFsm = new ViewModelProvider(activity, vmFactory).get(EPdaFsmViewModel.class);
        ((EditText)this.findCachedView(ViewIds.editTextSchreenLine3)).addTextChangedListener(new TextWatcher() {
            @Override
            public void afterTextChanged(final Editable editable) {
                // Reads the field again on each change, so the whole current text is pushed rather
                // than only the changed span.
                EditText editText = (EditText)MainScreenFragment.this.findCachedView(ViewIds.editTextSchreenLine3);
                final String editText2 = editText.getText().toString();
                EditText editText3 = (EditText)MainScreenFragment.this.findCachedView(ViewIds.editTextSchreenLine3);
                // Pushes edits only while the field is VISIBLE and thirdLineEditable is
                // exactly TRUE. A null or FALSE value keeps programmatic updates out of the
                // transaction.
                if (editText3.getVisibility() == View.VISIBLE && Boolean.TRUE.equals(MainScreenFragment.getMainFsm(MainScreenFragment.this).getThirdLineEditable().getValue())) {
                    MainScreenFragment.getMainFsm(MainScreenFragment.this).getTransaction().setEditedText(editText2);
                }
            }

            @Override
            public void beforeTextChanged(final CharSequence charSequence, final int start, final int count, final int after) {
            }

            @Override
            public void onTextChanged(final CharSequence charSequence, final int start, final int before, final int count) {
            }
        });
        ((Button)this.findCachedView(ViewIds.buttonDictate)).setOnClickListener(new View.OnClickListener() {
            @Override
            public final void onClick(final View view) {
                MainScreenFragment.this.startSpeechRecognition();
            }
        });
        // mainFsm must already be set when these run, since both the observers and the touch
        // listener reach it.
        this.observeViewModel();
        this.setupTouchListeners();
    }

    @Override
    public void onActivityResult(final int requestCode, final int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        // Request code 4 is the one used in startSpeechRecognition. A cancelled recognition
        // leaves the text unchanged.
        if (requestCode == 4 && resultCode == Activity.RESULT_OK && intent != null) {
            ArrayList<String> matches = intent.getStringArrayListExtra("android.speech.extra.RESULTS");
            // A missing results extra is treated as no matches.
            if (matches == null) {
                matches = new ArrayList<String>();
            }
            if (matches.size() > 0) {
                final EditText editText = (EditText)this.findCachedView(ViewIds.editTextSchreenLine3);
                final String oldText = editText.getText().toString();
                // Appends to existing text with a space, e.g. "abc" plus "def" gives "abc def",
                // and puts the cursor at the end; an empty match changes nothing. setText fires
                // the text watcher, so the result reaches the transaction when the field is
                // editable.
                if (matches.get(0).length() > 0) {
                    String text = matches.get(0);
                    if (oldText.length() > 0) {
                        text = oldText + ' ' + matches.get(0);
                    }
                    ((EditText)this.findCachedView(ViewIds.editTextSchreenLine3)).setText(text);
                    ((EditText)this.findCachedView(ViewIds.editTextSchreenLine3)).setSelection(text.length());
                }
            }
        }
    }

    @Override
    public View onCreateView(final LayoutInflater layoutInflater, final ViewGroup viewGroup, final Bundle bundle) {
        // Inflates without attaching; the fragment manager adds the returned view to the
        // container.
        return layoutInflater.inflate(R.layout.main_screen_fragment, viewGroup, false);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Clearing drops views from the destroyed hierarchy, so a recreated view is not served
        // stale references.
        this.clearViewCache();
    }

    public void clearViewCache() {
        final HashMap viewCache = this.viewCache;
        if (viewCache != null) {
            viewCache.clear();
        }
    }

    /**
     * Looks up a view by id and caches it on first use. Returns null while the fragment has no
     * view. A miss from findViewById is stored as null, so that id is searched again on the next
     * call.
     */
    public View findCachedView(final int id) {
        if (this.viewCache == null) {
            this.viewCache = new HashMap();
        }
        View view = (View)this.viewCache.get(id);
        if (view == null) {
            View root = this.getView();
            if (root == null) {
                return null;
            }
            view = root.findViewById(id);
            this.viewCache.put(id, view);
        }
        return view;
    }

    /**
     * Installs one shared touch listener on all four read-only text lines, so a double tap on any
     * of them reaches onScreenDoubleTap.
     */
    public final void setupTouchListeners() {
        // DoubleTapDetector answers true only from onDoubleTap, and the listener below relies on
        // that to spot the second tap.
        this.gestureDetector = new GestureDetector(this.requireContext(), new DoubleTapDetector());
        final View.OnTouchListener onTouchListener = new View.OnTouchListener() {
            @Override
            public final boolean onTouch(final View view, final MotionEvent motionEvent) {
                final GestureDetector gestureDetector = MainScreenFragment.getGestureDetector(MainScreenFragment.this);
                final boolean onTouchEvent = gestureDetector.onTouchEvent(motionEvent);
                // ACTION_DOWN is always consumed so the rest of the gesture reaches this
                // listener; the detector needs the full sequence. onDoubleTap fires on the second
                // tap's down event, which is when the start button is shown.
                if (motionEvent.getAction() == MotionEvent.ACTION_DOWN) {
                    if (onTouchEvent) {
                        MainScreenFragment.getMainFsm(MainScreenFragment.this).onScreenDoubleTap();
                    }
                    return true;
                }
                return false;
            }
        };
        ((TextView)this.findCachedView(ViewIds.TextViewSchreenLine1)).setOnTouchListener(onTouchListener);
        ((TextView)this.findCachedView(ViewIds.textViewSchreenLine2)).setOnTouchListener(onTouchListener);
        ((TextView)this.findCachedView(ViewIds.textViewSchreenLine3)).setOnTouchListener(onTouchListener);
        ((TextView)this.findCachedView(ViewIds.textViewSchreenLine4)).setOnTouchListener(onTouchListener);
    }

    public final void observeViewModel() {
        // Observers are tied to the view lifecycle owner, so they stop when the view is destroyed
        // and are added afresh for a new view.
        this.mainFsm.getPrimaryText().observe(this.getViewLifecycleOwner(), new Observer<String>() {
            @Override
            public final void onChanged(final String text) {
                ((TextView)MainScreenFragment.this.findCachedView(ViewIds.TextViewSchreenLine1)).setText(text);
            }
        });
        this.mainFsm.getSecondaryText().observe(this.getViewLifecycleOwner(), new Observer<String>() {
            @Override
            public final void onChanged(final String text) {
                ((TextView)MainScreenFragment.this.findCachedView(ViewIds.textViewSchreenLine2)).setText(text);
            }
        });
        this.mainFsm.getThirdLineText().observe(this.getViewLifecycleOwner(), new Observer<String>() {
            @Override
            public final void onChanged(final String text) {
                ((TextView)MainScreenFragment.this.findCachedView(ViewIds.textViewSchreenLine3)).setText(text);
                final EditText editText = (EditText)MainScreenFragment.this.findCachedView(ViewIds.editTextSchreenLine3);
                // The EditText is only overwritten when its content differs. This keeps the cursor
                // in place and stops the text watcher from pushing the same text back while the
                // user edits.
                if (!editText.getText().toString().equals(text)) {
                    ((EditText)MainScreenFragment.this.findCachedView(ViewIds.editTextSchreenLine3)).setText(text);
                }
            }
        });
        this.mainFsm.getFourthLineText().observe(this.getViewLifecycleOwner(), new Observer<String>() {
            @Override
            public final void onChanged(final String text) {
                ((TextView)MainScreenFragment.this.findCachedView(ViewIds.textViewSchreenLine4)).setText(text);
            }
        });
        this.mainFsm.getThirdLineEditable().observe(this.getViewLifecycleOwner(), new Observer<Boolean>() {
            @Override
            public final void onChanged(final Boolean b) {
                // True shows the edit layout and hides the plain third line; false does the
                // reverse, so only one form of the line is on screen.
                if (b) {
                    final LinearLayout linearLayout = (LinearLayout)MainScreenFragment.this.findCachedView(ViewIds.layoutScreenEditLine3);
                    if (linearLayout.getVisibility() != View.VISIBLE) {
                        final LinearLayout linearLayout2 = (LinearLayout)MainScreenFragment.this.findCachedView(ViewIds.layoutScreenEditLine3);
                        linearLayout2.setVisibility(View.VISIBLE);
                    }
                    ((TextView)MainScreenFragment.this.findCachedView(ViewIds.textViewSchreenLine3)).setVisibility(View.GONE);
                } else {
                    ((LinearLayout)MainScreenFragment.this.findCachedView(ViewIds.layoutScreenEditLine3)).setVisibility(View.GONE);
                    ((TextView)MainScreenFragment.this.findCachedView(ViewIds.textViewSchreenLine3)).setVisibility(View.VISIBLE);
                }
            }
        });
        // Only toggles visibility; the line's content comes from the separate
        // getLastRecognizedText observer below.
        this.mainFsm.getLastRecognizedTextVisibility().observe(this.getViewLifecycleOwner(), new Observer<Boolean>() {
            @Override
            public final void onChanged(final Boolean b) {
                final TextView textView = (TextView)MainScreenFragment.this.findCachedView(ViewIds.textViewLastRecognizedText);
                // GONE rather than INVISIBLE, so a hidden status line takes no space.
                textView.setVisibility(b ? View.VISIBLE : View.GONE);
            }
        });
        this.mainFsm.getLastRecognizedText().observe(this.getViewLifecycleOwner(), new Observer<String>() {
            @Override
            public final void onChanged(final String txt) {
                ((TextView)MainScreenFragment.this.findCachedView(ViewIds.textViewLastRecognizedText)).setText(txt);
            }
        });
    }

    /**
     * Starts the platform speech recognizer only if some activity handles RECOGNIZE_SPEECH;
     * otherwise the button press does nothing.
     */
    public final void startSpeechRecognition() {
        final PackageManager packageManager = this.requireActivity().getPackageManager();
        List<ResolveInfo> queryIntentActivities = packageManager.queryIntentActivities(new Intent("android.speech.action.RECOGNIZE_SPEECH"), 0);
        if (queryIntentActivities.size() != 0) {
            final Intent intent = new Intent("android.speech.action.RECOGNIZE_SPEECH");
            // Asks for a single free-form result in German with a prompt shown to the user; the
            // result returns to onActivityResult under request code 4.
            intent.putExtra("android.speech.extra.PROMPT", "Bitte sprechen Sie");
            intent.putExtra("android.speech.extra.LANGUAGE_MODEL", "free_form");
            intent.putExtra("android.speech.extra.MAX_RESULTS", 1);
            intent.putExtra("android.speech.extra.LANGUAGE", "de-DE");
            this.startActivityForResult(intent, 4);
        }
    }

    /**
     * Claims only the double-tap event; every other gesture callback keeps the default of false.
     */
    public final class DoubleTapDetector extends GestureDetector.SimpleOnGestureListener {
        @Override
        public boolean onDoubleTap(final MotionEvent motionEvent) {
            return true;
        }
    }
}
