// Stand-in for the MaterialNavigationDrawer library (it.neokree.materialnavigationdrawer), which no
// Maven registry serves: written from this app's calls. No sliding drawer: a column built in code
// (accounts, sections, divisors, bottom sections) beside a container that shows the current
// Fragment section; the first Fragment section added is shown once init has run. A click on a
// section shows its Fragment, starts its Intent or calls its listener.
package it.neokree.materialnavigationdrawer;

import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import it.neokree.materialnavigationdrawer.elements.MaterialAccount;
import it.neokree.materialnavigationdrawer.elements.MaterialSection;
import it.neokree.materialnavigationdrawer.elements.listeners.MaterialAccountListener;
import it.neokree.materialnavigationdrawer.elements.listeners.MaterialSectionListener;

import java.util.ArrayList;
import java.util.List;

/**
 * onCreate lays the views out before calling init, so init can add sections and accounts straight
 * into the columns. Top and bottom sections share one list, so the default shown and the first
 * section Back returns to is the first Fragment section in the order the adds were made, whichever
 * column it is in. Nothing is selected again when savedInstanceState is non-null, and only
 * Fragment sections become current. So with a back pattern other than 0, Back after a restore
 * first opens that section rather than leaving.
 */
public abstract class MaterialNavigationDrawer extends FragmentActivity implements MaterialSectionListener {

    private final List<MaterialSection> sections = new ArrayList<>();
    private final List<MaterialAccount> accounts = new ArrayList<>();
    private LinearLayout accountsColumn;
    private LinearLayout sectionsColumn;
    private LinearLayout bottomColumn;
    private int containerId;
    private MaterialSection current;
    private MaterialAccountListener accountListener;
    private int backPattern;

    public abstract void init(Bundle savedInstanceState);

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LinearLayout menu = new LinearLayout(this);
        menu.setOrientation(LinearLayout.VERTICAL);
        accountsColumn = column(menu);
        sectionsColumn = column(menu);
        bottomColumn = column(menu);
        ScrollView menuScroll = new ScrollView(this);
        menuScroll.addView(menu);
        FrameLayout container = new FrameLayout(this);
        containerId = View.generateViewId();
        container.setId(containerId);
        LinearLayout root = new LinearLayout(this);
        root.addView(menuScroll, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, 1));
        root.addView(container, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, 2));
        setContentView(root);
        init(savedInstanceState);
        if (savedInstanceState == null && !isFinishing()) {
            for (MaterialSection section : sections) {
                if (section.getTargetFragment() != null) {
                    onClick(section);
                    break;
                }
            }
        }
    }

    private LinearLayout column(LinearLayout parent) {
        LinearLayout column = new LinearLayout(this);
        column.setOrientation(LinearLayout.VERTICAL);
        parent.addView(column);
        return column;
    }

    public MaterialSection newSection(String title, int icon, Fragment target) {
        return new MaterialSection(this, title, icon(icon), target, this);
    }

    public MaterialSection newSection(String title, Drawable icon, Fragment target) {
        return new MaterialSection(this, title, icon, target, this);
    }

    public MaterialSection newSection(String title, int icon, Intent target) {
        return new MaterialSection(this, title, icon(icon), target, this);
    }

    public MaterialSection newSection(String title, Drawable icon, Intent target) {
        return new MaterialSection(this, title, icon, target, this);
    }

    public MaterialSection newSection(String title, int icon, MaterialSectionListener target) {
        return new MaterialSection(this, title, icon(icon), target, this);
    }

    public MaterialSection newSection(String title, Drawable icon, MaterialSectionListener target) {
        return new MaterialSection(this, title, icon, target, this);
    }

    private Drawable icon(int id) {
        return getResources().getDrawable(id, getTheme());
    }

    public void addSection(MaterialSection section) {
        sections.add(section);
        sectionsColumn.addView(section.getView());
    }

    public void addBottomSection(MaterialSection section) {
        sections.add(section);
        bottomColumn.addView(section.getView());
    }

    public void addDivisor() {
        View divisor = new View(this);
        divisor.setBackgroundColor(Color.LTGRAY);
        sectionsColumn.addView(divisor, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 2));
    }

    /** Shows the account; the first one added is the current one until another is clicked. */
    public void addAccount(final MaterialAccount account) {
        accounts.add(account);
        TextView view = new TextView(this);
        view.setText(account.getTitle() + "\n" + account.getSubTitle());
        view.setBackground(account.getBackground());
        int pad = (int) (12 * getResources().getDisplayMetrics().density);
        view.setPadding(pad, pad, pad, pad);
        view.setCompoundDrawablePadding(pad);
        if (account.getPhoto() != null) {
            Drawable photo = new BitmapDrawable(getResources(), account.getPhoto());
            photo.setBounds(0, 0, 4 * pad, 4 * pad);
            view.setCompoundDrawablesRelative(photo, null, null, null);
        }
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (accounts.get(0) != account) {
                    accounts.remove(account);
                    accounts.add(0, account);
                    accountsColumn.removeView(v);
                    accountsColumn.addView(v, 0);
                    if (accountListener != null) {
                        accountListener.onChangeAccount(account);
                    }
                } else if (accountListener != null) {
                    accountListener.onAccountOpening(account);
                }
            }
        });
        accountsColumn.addView(view);
    }

    public void setAccountListener(MaterialAccountListener listener) {
        accountListener = listener;
    }

    /** 0 (what the callers pass): Back leaves the activity; otherwise Back first returns to the first section. */
    public void setBackPattern(int backPattern) {
        this.backPattern = backPattern;
    }

    @Override
    public void onBackPressed() {
        MaterialSection first = null;
        for (MaterialSection section : sections) {
            if (section.getTargetFragment() != null) {
                first = section;
                break;
            }
        }
        if (backPattern != 0 && first != null && current != first) {
            onClick(first);
        } else {
            super.onBackPressed();
        }
    }

    @Override
    public void onClick(MaterialSection section) {
        if (section.getTargetFragment() != null) {
            current = section;
            getSupportFragmentManager().beginTransaction()
                    .replace(containerId, section.getTargetFragment()).commitAllowingStateLoss();
        } else if (section.getTargetIntent() != null) {
            startActivity(section.getTargetIntent());
        } else if (section.getTargetListener() != null) {
            section.getTargetListener().onClick(section);
        }
    }
}
