/*
 * Swaps BrisariaFragments in the activity's fragment_container and mirrors the FragmentManager
 * back stack with a local stack. displayFragment replaces or re-adds a fragment and records it
 * when pushed. back pops both stacks and picks the new current fragment, falling back to the last
 * top-level fragment. clearStack empties both stacks. The current fragment is tracked locally, so
 * callers can ask what is showing without querying the manager.
 */
package app.brisaria.android.tabs;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import app.brisaria.R;
import app.brisaria.android.activity.BrisariaLogger;
import app.brisaria.android.ui.AlertDialogFragment;

import java.util.Stack;

/**
 * Handles fragment replacement and back-stack.
 *
 */
public class FragmentHandler {
    private static final String TAG = FragmentHandler.class.getCanonicalName();
    /**
     * Every pushed entry uses this name, so clearStack can pop all of them inclusively in one
     * call.
     */
    private static final String BACKSTACK_NAME = "backstack";

    /**
     * Holds pushed fragments only, newest on top. back checks the manager's entry count
     * separately, so the two sizes may differ.
     */
    private Stack<BrisariaFragment> fragmentStack = new Stack<>();
    private BrisariaFragment currentFragment;
    /**
     * The last fragment shown without a push; back returns to it once the local stack is empty.
     */
    private BrisariaFragment topLevelFragment;
    private final FragmentManager manager;

    public FragmentHandler(FragmentActivity activity,
                           FragmentManager.OnBackStackChangedListener listener) {

        this.manager = activity.getSupportFragmentManager();
        if (listener != null) {
            manager.addOnBackStackChangedListener(listener);
        }
    }

    public void displayFragment(BrisariaFragment fragment, String tag, boolean addToBackStack) {
        currentFragment(fragment, tag, addToBackStack, false);
    }

    /**
     * Detaches and attaches fragment to reload.
     *
     * @param fragment
     */
    public void reattach(BrisariaFragment fragment) {
        FragmentTransaction transaction = manager.beginTransaction();
        // Detaching and attaching in one transaction destroys and rebuilds the fragment's view
        // while keeping the same instance.
        transaction.detach(fragment.getFragment());
        transaction.attach(fragment.getFragment());
        commit(transaction);
    }

    public void showAlert(final AlertDialogFragment alert, final String alertTag) {
        // A dialog that reports itself active is not shown again, so repeated calls do not stack
        // duplicates; failures from show are logged and swallowed.
        if (alert.isActive()) {
            BrisariaLogger.d(TAG, "Alert with tag " + alertTag + " is already active.");
        } else {
            try {
                alert.show(manager, alertTag);
            } catch (Exception e) {
                BrisariaLogger.d(TAG, e.toString());
            }
        }
    }

    /**
     * commit can throw, for example IllegalStateException once the activity has saved its state.
     * Failures are only logged; currentFragment skips a saved state so its local state stays in step.
     */
    private void commit(FragmentTransaction transaction) {
        try {
            transaction.commit();
        } catch (Exception e) {
            BrisariaLogger.d(TAG, "Could not commit fragment transaction: " + e);
        }
    }

    private void currentFragment(BrisariaFragment fragment, String tag, boolean addToBackStack,
                                 boolean addToContainer) {
        BrisariaLogger.v(TAG, "currentFragment " + fragment + ",tag " + tag + ",push " + addToBackStack + ",add " + addToContainer);
        if (fragment == null) {
            // Just to be safe
            return;
        }
        // After the state is saved a commit would throw, so the call is dropped and neither stack
        // nor the current fragment changes.
        if (manager.isStateSaved()) {
            BrisariaLogger.d(TAG, "State already saved, not displaying " + tag);
            return;
        }
        FragmentTransaction transaction = manager.beginTransaction();
        Fragment fragmented = fragment.getFragment();
        if (addToContainer) {
            transaction.add(R.id.fragment_container, fragmented, tag);
        } else if (fragmented != null && fragmented.getTag() != null && fragmented.getTag().equalsIgnoreCase(tag) || (fragmented != null && fragmented.getTag() == null)) {
            transaction.replace(R.id.fragment_container, fragmented, tag);
        } else {
            // A fragment already tagged differently is removed and re-added under its old tag, and
            // this path is always pushed to the back stack.
            transaction.remove(fragmented);
            transaction.add(R.id.fragment_container, fragmented, fragmented.getTag());
            addToBackStack = true;
        }
        if (addToBackStack) {
            transaction.addToBackStack(BACKSTACK_NAME);
            fragmentStack.push(fragment);
        } else {
            // A display without a push becomes the base that back falls back to; the local stack
            // is left unchanged.
            topLevelFragment = fragment;
        }
        commit(transaction);
        setCurrentFragment(fragment);
    }

    public boolean back() {
        BrisariaLogger.v(TAG, "back() " + fragmentStack.size() + ", " + manager.getBackStackEntryCount());
        boolean processed = false;
        if (fragmentStack.size() > 0) {
            processed = true;
            // popBackStack is asynchronous, so only the local stack decides the new current
            // fragment.
            if (manager.getBackStackEntryCount() > 0) {
                manager.popBackStack();
            }
            fragmentStack.pop();
            if (fragmentStack.size() > 0) {
                setCurrentFragment(fragmentStack.get(fragmentStack.size() - 1));
            } else {
                setCurrentFragment(topLevelFragment);
            }
        }
        return processed;
    }

    public void clearStack() {
        BrisariaLogger.v(TAG, "clearBackStack()");
        try {
            manager.popBackStack(BACKSTACK_NAME, FragmentManager.POP_BACK_STACK_INCLUSIVE);
        } catch (IllegalStateException ignore) {
            // Ignored, the local stack is cleared regardless
        }
        fragmentStack.clear();
    }

    public BrisariaFragment getCurrentFragment() {
        return currentFragment;
    }

    private void setCurrentFragment(BrisariaFragment fragment) {
        BrisariaLogger.v(TAG, "setCurrentFragment " + fragment);
        currentFragment = fragment;
    }
}
