/*
 * Gives typed access to the three input views of the bottom_sheet_login layout: a confirm button
 * and the username and password fields. inflate builds the tree and passes its root to bind, which
 * checks that each view exists before it creates the holder, so every field of a returned instance
 * is non-null.
 */
package com.belvotor.translator.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.belvotor.translator.R;

public final class BottomSheetLoginBinding implements ViewBinding {
    /**
     * Root returned by getRoot; bind requires it to be a LinearLayout.
     */
    @NonNull private final LinearLayout rootView;

    public final Button loginOkButton;
    public final EditText passwordEditText;
    public final EditText usernameEditText;

    private BottomSheetLoginBinding(@NonNull LinearLayout rootView, Button loginOkButton,
            EditText passwordEditText, EditText usernameEditText) {
        this.rootView = rootView;
        this.loginOkButton = loginOkButton;
        this.passwordEditText = passwordEditText;
        this.usernameEditText = usernameEditText;
    }

    @Override
    @NonNull
    public LinearLayout getRoot() {
        return rootView;
    }

    @NonNull
    public static BottomSheetLoginBinding inflate(@NonNull LayoutInflater inflater) {
        return inflate(inflater, null, false);
    }

    @NonNull
    public static BottomSheetLoginBinding inflate(@NonNull LayoutInflater inflater, ViewGroup parent,
            boolean attachToParent) {
        // Passes false so the sheet's own root comes back; a non-null parent still shapes its
        // layout parameters, and attaching happens only when asked for, which then needs a
        // non-null parent.
        View root = inflater.inflate(R.layout.bottom_sheet_login, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    @NonNull
    public static BottomSheetLoginBinding bind(@NonNull View rootView) {
        // Each lookup reuses id so a missing view is reported by its resource name, for example a
        // NullPointerException naming loginOkButton; the first missing view ends the bind.
        int id = R.id.loginOkButton;
        Button loginOkButton = ViewBindings.findChildViewById(rootView, id);
        if (loginOkButton == null) {
            throw new NullPointerException("Missing required view with ID: "
                            + rootView.getResources().getResourceName(id));
        }

        id = R.id.passwordEditText;
        EditText passwordEditText = ViewBindings.findChildViewById(rootView, id);
        if (passwordEditText == null) {
            throw new NullPointerException("Missing required view with ID: "
                            + rootView.getResources().getResourceName(id));
        }

        id = R.id.usernameEditText;
        EditText usernameEditText = ViewBindings.findChildViewById(rootView, id);
        if (usernameEditText == null) {
            throw new NullPointerException("Missing required view with ID: "
                            + rootView.getResources().getResourceName(id));
        }

        // The cast to LinearLayout comes only after all three views are found, so a missing view
        // is reported before a wrong root type, which would throw a ClassCastException here.
        return new BottomSheetLoginBinding((LinearLayout) rootView, loginOkButton,
                passwordEditText, usernameEditText);
    }
}
