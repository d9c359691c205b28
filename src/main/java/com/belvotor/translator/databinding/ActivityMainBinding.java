/*
 * Holds typed references to the views of the activity_main layout so callers can reach its
 * buttons, text fields and texture view without looking each one up. Callers get an instance from
 * inflate, which builds the view tree and passes its root to bind, or from bind on a tree that is
 * already inflated. bind finds every child by ID, stops at the first missing one, and only then
 * builds the holder, so every field of a returned instance is set.
 */
package com.belvotor.translator.databinding;

import android.view.LayoutInflater;
import android.view.TextureView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.belvotor.translator.R;

public final class ActivityMainBinding implements ViewBinding {
    /**
     * The tree this binding was built from; getRoot returns it so the caller can attach or show
     * the whole layout.
     */
    @NonNull private final LinearLayout rootView;

    public final Button exitButton;
    public final EditText ipEditText;
    public final Button loginButton;
    /**
     * bind assigns the root itself here rather than searching for a child, so this always refers
     * to the same view as rootView.
     */
    public final LinearLayout mainLayout;
    public final EditText pathEditText;
    public final EditText portEditText;
    public final Button startButton;
    public final TextureView textureView;

    /**
     * Private so that instances come only from bind, after every view has been checked.
     */
    private ActivityMainBinding(@NonNull LinearLayout rootView, Button exitButton, EditText ipEditText,
            Button loginButton, LinearLayout mainLayout, EditText pathEditText, EditText portEditText,
            Button startButton, TextureView textureView) {
        this.rootView = rootView;
        this.exitButton = exitButton;
        this.ipEditText = ipEditText;
        this.loginButton = loginButton;
        this.mainLayout = mainLayout;
        this.pathEditText = pathEditText;
        this.portEditText = portEditText;
        this.startButton = startButton;
        this.textureView = textureView;
    }

    @Override
    @NonNull
    public LinearLayout getRoot() {
        return rootView;
    }

    @NonNull
    public static ActivityMainBinding inflate(@NonNull LayoutInflater inflater) {
        // Inflates without a parent, so the root gets no layout parameters from a container and is
        // not attached anywhere.
        return inflate(inflater, null, false);
    }

    @NonNull
    public static ActivityMainBinding inflate(@NonNull LayoutInflater inflater, ViewGroup parent,
            boolean attachToParent) {
        // Always passes false so the inflater returns the layout's own root rather than the
        // parent; a given parent still supplies the layout parameters, and attaching is done
        // separately below.
        View root = inflater.inflate(R.layout.activity_main, parent, false);
        // When attachToParent is true, parent must be non-null or addView throws a
        // NullPointerException.
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    @NonNull
    public static ActivityMainBinding bind(@NonNull View rootView) {
        // The id variable is reused for each lookup so the error message can name whichever
        // resource was not found; checks run in this order and the first absent view ends the
        // bind.
        int id = R.id.exitButton;
        Button exitButton = ViewBindings.findChildViewById(rootView, id);
        if (exitButton == null) {
            throw new NullPointerException("Missing required view with ID: "
                            + rootView.getResources().getResourceName(id));
        }

        id = R.id.ipEditText;
        EditText ipEditText = ViewBindings.findChildViewById(rootView, id);
        if (ipEditText == null) {
            throw new NullPointerException("Missing required view with ID: "
                            + rootView.getResources().getResourceName(id));
        }

        id = R.id.loginButton;
        Button loginButton = ViewBindings.findChildViewById(rootView, id);
        if (loginButton == null) {
            throw new NullPointerException("Missing required view with ID: "
                            + rootView.getResources().getResourceName(id));
        }

        // The root is the main layout, so no lookup is done; a root that is not a LinearLayout
        // fails here with a ClassCastException.
        LinearLayout mainLayout = (LinearLayout) rootView;

        id = R.id.pathEditText;
        EditText pathEditText = ViewBindings.findChildViewById(rootView, id);
        if (pathEditText == null) {
            throw new NullPointerException("Missing required view with ID: "
                            + rootView.getResources().getResourceName(id));
        }

        id = R.id.portEditText;
        EditText portEditText = ViewBindings.findChildViewById(rootView, id);
        if (portEditText == null) {
            throw new NullPointerException("Missing required view with ID: "
                            + rootView.getResources().getResourceName(id));
        }

        id = R.id.startButton;
        Button startButton = ViewBindings.findChildViewById(rootView, id);
        if (startButton == null) {
            throw new NullPointerException("Missing required view with ID: "
                            + rootView.getResources().getResourceName(id));
        }

        id = R.id.textureView;
        TextureView textureView = ViewBindings.findChildViewById(rootView, id);
        if (textureView == null) {
            throw new NullPointerException("Missing required view with ID: "
                            + rootView.getResources().getResourceName(id));
        }

        // rootView is cast again for the root field; it is the same object as mainLayout.
        return new ActivityMainBinding((LinearLayout) rootView, exitButton, ipEditText,
                loginButton, mainLayout, pathEditText, portEditText,
                startButton, textureView);
    }
}
