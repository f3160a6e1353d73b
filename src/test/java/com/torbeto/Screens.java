package com.torbeto;

import android.app.Activity;
import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ListView;

import com.torbeto.ui.SingleFragmentActivity;

import org.robolectric.Robolectric;

import java.util.function.Consumer;

/** Helpers of the feed, commit, discover and message tests: screens opened as the app opens them. */
abstract class Screens extends Harness {
    /** Runs the app's own call that opens a screen and creates the SingleFragmentActivity it starts. */
    static SingleFragmentActivity open(Consumer<Context> call) {
        // A bare Activity only serves as the Context the call runs from; the screen it starts is
        // read back from it and then created.
        Activity a = Robolectric.buildActivity(Activity.class).setup().get();
        drain();
        call.accept(a);
        return open(next(a, SingleFragmentActivity.class));
    }

    static RecyclerView feed(Activity main) {
        // The feed's RecyclerView is kept in the container's tag, not found as a child view.
        return (RecyclerView) main.findViewById(R.id.works_container).getTag();
    }

    /** The card at position i of the feed, scrolled into view, once it shows text. */
    static View card(Activity main, int i, String text) {
        View[] v = {null};
        waitFor("card " + i + ": " + text, () -> {
            // Scroll on every poll: findViewByPosition gives null for a position that isn't laid
            // out.
            feed(main).scrollToPosition(i);
            return (v[0] = feed(main).getLayoutManager().findViewByPosition(i)) != null && texts(v[0]).contains(text);
        });
        return v[0];
    }

    /** Row i of a list view, laid out. */
    static View row(ListView list, int i) {
        // getChildAt is null past the last child, so wait until row i exists.
        waitFor("row " + i, () -> list.getChildCount() > i);
        return list.getChildAt(i);
    }
}
