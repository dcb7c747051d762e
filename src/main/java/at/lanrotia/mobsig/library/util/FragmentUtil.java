/*
 * Performs fragment lookups and transactions on a FragmentActivity's support FragmentManager, all
 * aimed at the single container whose id ContentResourceId holds. getCurrentFragment finds the
 * first visible fragment. switchFragmentWithBack adds a back-stack entry, replaceFragment keeps
 * the stack depth unchanged, popFragment removes the top entry, and
 * clearBackstackAndSetNewTopActivity empties the stack before a replace. Transactions are
 * committed allowing state loss and then flushed through executePendingTransactionsAndIgnore. Most
 * methods log and swallow their failures, so a returned fragment does not prove the transaction
 * took place.
 */
package at.lanrotia.mobsig.library.util;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;

import at.lanrotia.mobsig.library.R;
import at.lanrotia.mobsig.library.fragments.DefaultFragment;

import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Handles replacing the fragments
 */
public class FragmentUtil  {

    private static final Logger LOGGER = LoggerFactory.getLogger(FragmentUtil.class);

    /**
     * the resource id to be replaces (if fragments are started in this 'container')
     */
    public static int ContentResourceId = R.id.flContent;

    /**
     * get the fragment currently shown,
     * but only return it as DefaultFragment.
     *
     * @return the fragment currently active or null
     */
    public static DefaultFragment getCurrentDefaultFragment(AppCompatActivity activity){
        if(activity == null) {
            return null;
        }
        Fragment currentFragment = getCurrentFragment(activity);
        if(currentFragment == null) {
            return null;
        }
        try {
            // isInstance guards the cast, so a visible fragment of any other type yields null
            // rather than a ClassCastException.
            if(DefaultFragment.class.isInstance(currentFragment)) {
                return (DefaultFragment) currentFragment;
            }
        } catch(Exception e) {
            LOGGER.error("Cannot cast do default fragment, exception", e);
        }
        return null;
    }

    public static String getCurrentFragmentName(AppCompatActivity activity) {
        // A null activity and the absence of a visible fragment both reach this check as null
        // through getCurrentFragment.
        Fragment currentFragment = getCurrentFragment(activity);
        if(currentFragment != null) {

            return currentFragment.getClass().getSimpleName();
        }
        return null;
    }

    public static Fragment getCurrentFragment(AppCompatActivity activity) {
        if(activity == null) {
            return null;
        }
        Fragment resultFragment = null;
        try {
            FragmentManager fragmentManager = activity.getSupportFragmentManager();
            if(fragmentManager == null) {
                return null;
            }
            List<Fragment> ls = fragmentManager.getFragments();
            if(ls == null) {
                return null;
            }

            // Returns the first visible fragment in the manager's list order and ignores any later
            // visible ones; null is returned when none is visible or the lookup throws.
            for(Fragment frag : ls) {
                if(frag != null) {
                    if(frag.isVisible()) {
                        resultFragment = frag;
                        break;
                    }
                }
            }
        } catch(Exception e) {
            LOGGER.error("Cannot get current fragment, exception", e);
        }
        return resultFragment;
    }

    /**
     * keep track of the current fragment via backstack entries
     * add this fragment
     *
     * @return the fragment
     */
    public static Fragment switchFragmentWithBack(FragmentActivity activity, Fragment fragment) {
        // A null activity fails inside the try and is logged, and the fragment is still returned.
        if(fragment == null) {
            LOGGER.error("Can't switch fragments, fragment is null");
            return null;
        }
        try {
            FragmentManager fragmentManager = activity.getSupportFragmentManager();
            if(fragmentManager == null) {
                return fragment;
            }
            // addToBackStack(null) lets Back undo this replace. commitAllowingStateLoss lets it
            // commit even after the activity saved its state, but then the change is not restored
            // with that state.
            fragmentManager.beginTransaction().replace(ContentResourceId, fragment).addToBackStack(null).commitAllowingStateLoss();
            executePendingTransactionsAndIgnore(activity);
        } catch(Exception e) {
            LOGGER.error("Can't switch fragments, exception", e);
        }
        return fragment;
    }

    /**
     * create a new object from the class provided and replace the current fragment with it
     * @return the new fragment created
     */
    public static Fragment replaceFragment(final FragmentActivity activity, final Class newFragmentClazz) {
        if(activity == null) { return null; }
        if(newFragmentClazz == null) { return null; }
        Fragment newFragment = null;
        try {
            // newInstance needs an accessible no-argument constructor; if construction fails or
            // the class is not a Fragment, the catch leaves the result null.
            newFragment = (Fragment) newFragmentClazz.newInstance();
        } catch(Exception e) {
            LOGGER.error("Exception", e);
        }
        if(newFragment == null) { return null; }
        return replaceFragment(activity, newFragment);
    }

    /**
     * replace an existing fragment and track the current fragment
     * via backstack entries
     */
    public static Fragment replaceFragment(final FragmentActivity activity, final Fragment fragment) {
        if(activity == null) {
            return null;
        }
        if(fragment == null) {
            LOGGER.error("Can't switch fragments, fragment is null");
            return null;
        }
        try {
            FragmentManager fragmentManager = activity.getSupportFragmentManager();
            if(fragmentManager == null) {
                return fragment;
            }
            // Worked example: with 0 or 1 entries the fragment is swapped in place and the count
            // stays as it was. With 3 entries the top is popped to leave 2, and
            // switchFragmentWithBack adds one back to make 3, so the new fragment takes the old
            // top's slot.
            if(fragmentManager.getBackStackEntryCount() <= 1) {
                // no need to pop, set the fragment instantly
                fragmentManager.beginTransaction().replace(ContentResourceId, fragment).commitAllowingStateLoss();
                executePendingTransactionsAndIgnore(activity);
            } else {
                // pop the top and replace the current with the new one
                popFragment(activity);
                switchFragmentWithBack(activity, fragment);
            }
        } catch(Exception e) {
            LOGGER.error("Can't switch fragments, exception", e);
        }
        return fragment;
    }

    /**
     * pop the top entry of the backstack
     *
     * @return true if an entry was popped
     */
    public static boolean popFragment(final FragmentActivity activity) {
        if(activity == null) {
            return false;
        }
        boolean success = false;
        try {
            FragmentManager fragmentManager = activity.getSupportFragmentManager();
            if(fragmentManager == null) {
                return false;
            }
            // popBackStackImmediate pops synchronously; true is returned whenever an entry
            // existed, regardless of that call's own boolean.
            if(fragmentManager.getBackStackEntryCount() >= 1) {
                fragmentManager.popBackStackImmediate();
                executePendingTransactionsAndIgnore(activity);
                success = true;
            }
        } catch(Exception e) {
            LOGGER.error("error pop Fragment", e);
        }
        return success;
    }

    /**
     * run executePendingTransactions on the UI thread and ignore any exception
     */
    protected static void executePendingTransactionsAndIgnore(final FragmentActivity activity) {
        if(activity == null) {
            return ;
        }
        try{
            // runOnUiThread runs the block at once on the UI thread but only posts it from any
            // other thread, so for a background caller the pending transactions may still be
            // unexecuted when this returns. Exceptions are dropped, such as the
            // IllegalStateException raised when executePendingTransactions runs while transactions
            // are already executing.
            activity.runOnUiThread(() -> {
                try {
                    FragmentManager fragmentManager = activity.getSupportFragmentManager();
                    if(fragmentManager != null) {
                        fragmentManager.executePendingTransactions();
                    }
                } catch(Exception e1) {
                    // just ignore
                }
            });
        } catch(Exception e2) {
            // just ignore
        }
    }


    /**
     * clear entire backstack and set the new fragment on top
     */
    public static void clearBackstackAndSetNewTopActivity(final FragmentActivity activity, final Fragment newTopFragment) {
        if(activity == null) {
            return;
        }
        if(newTopFragment == null) {
            return;
        }
        LOGGER.debug("clearBackstackAndSetNewTopActivity");
        FragmentManager fragmentManager = activity.getSupportFragmentManager();
        if(fragmentManager == null) {
            return;
        }
        // Unlike the other methods this one has no try block, so exceptions from its own
        // FragmentManager calls reach the caller.
        int stackSize = fragmentManager.getBackStackEntryCount();
        LOGGER.debug("Backstack size = " + stackSize);
        if(stackSize > 0) {
            FragmentManager.BackStackEntry originalFirst = fragmentManager.getBackStackEntryAt(0);
            if(originalFirst != null) {
                // Popping inclusively up to the first entry's id removes every entry; popBackStack
                // is asynchronous, hence the flush that follows.
                fragmentManager.popBackStack(originalFirst.getId(), FragmentManager.POP_BACK_STACK_INCLUSIVE);
            }
            executePendingTransactionsAndIgnore(activity);
        }
        // With the stack emptied, replaceFragment normally takes its no-back-stack branch, leaving
        // the new fragment with no entries beneath it.
        replaceFragment(activity, newTopFragment);
        LOGGER.debug("Backstack size = " + fragmentManager.getBackStackEntryCount());
    }

}
