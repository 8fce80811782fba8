// Stand-in for the MaterialNavigationDrawer library (it.neokree.materialnavigationdrawer), which no
// Maven registry serves: written from this app's calls. A drawer row: title, icon, a notification
// count, and its target: a support Fragment, an Intent or a MaterialSectionListener.
package it.neokree.materialnavigationdrawer.elements;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.support.v4.app.Fragment;
import android.view.Gravity;
import android.view.View;
import android.widget.TextView;

import it.neokree.materialnavigationdrawer.elements.listeners.MaterialSectionListener;

public class MaterialSection {

    private final String title;
    private final Object target;
    private final TextView view;
    private int notifications;

    /** target is a Fragment, an Intent or a MaterialSectionListener; a click goes to drawer. */
    public MaterialSection(Context context, String title, Drawable icon, Object target,
                           final MaterialSectionListener drawer) {
        this.title = title;
        this.target = target;
        view = new TextView(context);
        int pad = (int) (12 * context.getResources().getDisplayMetrics().density);
        view.setPadding(pad, pad, pad, pad);
        view.setGravity(Gravity.CENTER_VERTICAL);
        view.setCompoundDrawablePadding(pad);
        if (icon != null) {
            icon.setBounds(0, 0, 3 * pad, 3 * pad);
        }
        view.setCompoundDrawablesRelative(icon, null, null, null);
        view.setText(title);
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                drawer.onClick(MaterialSection.this);
            }
        });
    }

    public String getTitle() {
        return title;
    }

    public View getView() {
        return view;
    }

    public Fragment getTargetFragment() {
        return target instanceof Fragment ? (Fragment) target : null;
    }

    public Intent getTargetIntent() {
        return target instanceof Intent ? (Intent) target : null;
    }

    public MaterialSectionListener getTargetListener() {
        return target instanceof MaterialSectionListener ? (MaterialSectionListener) target : null;
    }

    public int getNotifications() {
        return notifications;
    }

    /** Shows the count after the title; 0 shows none. */
    public MaterialSection setNotifications(int notifications) {
        this.notifications = notifications;
        view.setText(notifications > 0 ? title + "  (" + notifications + ")" : title);
        return this;
    }
}
