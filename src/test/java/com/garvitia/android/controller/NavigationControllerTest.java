/*
 * Drives NavigationController against a real MainActivity's content view under Robolectric. Each
 * test starts from a freshly reset SDK, pushes Screen controllers that log their lifecycle hooks
 * into mEvents, and shows popups whose PopupViewListener logs its callback there too. Assertions
 * then compare that log and the children of mRoot. Clicks and back presses are checked right after
 * they are made, with no looper run between, so each effect checked must happen within the call.
 */
package com.garvitia.android.controller;

import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.cylenix.android.TQ.MainActivity;
import com.garvitia.android.R;
import com.garvitia.android.TestSupport;
import com.garvitia.android.controller.listener.PopupViewListener;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.*;

/** The SDK's screens: the stack, the popups, the loading overlay and back. */
@RunWith(RobolectricTestRunner.class)
public class NavigationControllerTest {
    /**
     * Hooks and callbacks in the order they ran, as "name event"; tests compare the whole list, so
     * an extra or reordered hook fails them.
     */
    private final List<String> mEvents = new ArrayList<>();
    private MainActivity mActivity;
    private ViewGroup mRoot;

    /**
     * The smallest ViewController whose view is an empty FrameLayout; each hook only records
     * itself, so the log shows which hooks the controller calls and when.
     */
    private class Screen extends ViewController {
        private final String mName;

        Screen(String aName) {
            super(NavigationControllerTest.this.mActivity);
            mName = aName;
        }

        @Override
        public void init() {
            mView = new FrameLayout(mActivity);
        }

        @Override
        public void onPush() { mEvents.add(mName + " push"); }

        @Override
        public void onPop() { mEvents.add(mName + " pop"); }

        @Override
        public void onPutFront() { mEvents.add(mName + " front"); }

        @Override
        public void onPutBehind() { mEvents.add(mName + " behind"); }
    }

    /**
     * Runs init before the screen is pushed, so getView gives the FrameLayout that the parent
     * checks follow.
     */
    private Screen screen(String aName) {
        Screen screen = new Screen(aName);
        screen.init();
        return screen;
    }

    private PopupViewListener callback(final String aName) {
        return new PopupViewListener() {
            @Override
            public void onCallback() { mEvents.add(aName + " callback"); }
        };
    }

    @Before
    public void start() throws Exception {
        // Clears the SDK singletons first; otherwise they keep an earlier test's activity context.
        TestSupport.resetSdk();
        mActivity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The activity's content view; the controller's layer, loading overlay and popups are
        // counted as its children.
        mRoot = (ViewGroup) ((ViewGroup) mActivity.findViewById(android.R.id.content)).getChildAt(0);
    }

    @Test
    public void stackShowsOnlyItsTopAndDismissesWhenEmptied() {
        NavigationController navigation = new NavigationController(mActivity);
        // The controller is built just above and nothing else has been added since, so the root's
        // last child is taken as its layer.
        ViewGroup layer = (ViewGroup) mRoot.getChildAt(mRoot.getChildCount() - 1);
        long now = SystemClock.uptimeMillis();
        // The layer consumes a touch on its own (dispatch returns true), so touches do not reach
        // the views under it.
        assertTrue("the layer takes touches", layer.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 1, 1, 0)));

        Screen a = screen("a"), b = screen("b");
        navigation.pushViewController(a);
        navigation.pushViewController(b);
        // Pushing puts the old top behind before the new screen's push and front: "a behind" comes
        // before "b push".
        assertEquals(List.of("a push", "a front", "a behind", "b push", "b front"), mEvents);
        // Only the top screen's view is attached to the layer; a's view is detached while b is on
        // top.
        assertNull(a.getView().getParent());
        assertSame(layer, b.getView().getParent());

        mEvents.clear();
        navigation.popViewController();
        assertEquals(List.of("b pop", "a front"), mEvents);
        assertSame(layer, a.getView().getParent());

        navigation.popViewController();
        // Popping the last screen removes the layer from the root and clears the popped
        // controller's mNavigation.
        assertNull(layer.getParent());
        assertNull(a.mNavigation);
    }

    @Test
    public void onePopupAtATimeAndClosingRunsItsCallback() {
        NavigationController navigation = new NavigationController(mActivity);
        assertTrue(navigation.showStatusPopup("Hello", callback("plain")));
        // While one popup shows, a second of either kind is refused with false, and its callback
        // is never logged.
        assertFalse(navigation.showStatusPopup("Again", null));
        assertFalse(navigation.showStatusPopupBind("Bind", null));
        mRoot.findViewById(R.id.x_button).performClick();
        assertEquals(List.of("plain callback"), mEvents);
        assertNull(mRoot.findViewById(R.id.popup_text));

        assertTrue(navigation.showStatusPopupBind("Bind", callback("bind")));
        // On the bind popup, both "bind later" and the close button run its callback, as the two
        // bind entries show.
        mRoot.findViewById(R.id.bind_later_button).performClick();
        assertTrue(navigation.showStatusPopupBind("Bind", callback("bind")));
        mRoot.findViewById(R.id.x_button).performClick();
        assertEquals(List.of("plain callback", "bind callback", "bind callback"), mEvents);
        assertNull(mRoot.findViewById(R.id.popup_text));
    }

    @Test
    public void backClosesLoadingThenPopupThenTopScreen() {
        NavigationController navigation = new NavigationController(mActivity);
        navigation.pushViewController(screen("a"));
        int layers = mRoot.getChildCount();
        navigation.showLoading();
        // A second showLoading adds no second overlay: the root grows by one child only.
        navigation.showLoading();
        assertEquals(layers + 1, mRoot.getChildCount());
        // Back is reported as handled but leaves the overlay in place.
        assertTrue(navigation.onBackPressed());
        assertEquals("back is swallowed while loading", layers + 1, mRoot.getChildCount());

        navigation.showStatusPopupBind("Bind", callback("bind"));
        // The count stays at layers + 1 because the popup takes the overlay's place instead of
        // stacking on it.
        assertEquals("a popup closes the loading overlay", layers + 1, mRoot.getChildCount());
        assertTrue(navigation.onBackPressed());
        assertEquals(layers, mRoot.getChildCount());
        navigation.showStatusPopup("Hello", callback("plain"));
        assertTrue(navigation.onBackPressed());
        assertEquals(layers, mRoot.getChildCount());

        assertTrue(navigation.onBackPressed());
        // Popups never put a behind or bring it to the front again, so no "a behind" and no second
        // "a front" appears.
        assertEquals(List.of("a push", "a front", "bind callback", "plain callback", "a pop"), mEvents);
        // The last back pops a, the only screen, which also removes the layer counted in layers.
        assertEquals(layers - 1, mRoot.getChildCount());
    }
}
