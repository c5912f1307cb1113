/*
 * Vertical strip of letters beside a RecyclerView: touching or dragging over it scrolls the list,
 * and the list's scrolling highlights a letter. setUpAlphabet builds one equal-height TextView per
 * AlphabetItem in list order, and setActive relies on that order when it matches children by
 * index. A touch maps the y coordinate to an item and scrolls to that item's position. The scroll
 * listener set by setRecyclerView reads the adapter's letter for the first visible position. The
 * highlight needs a LinearLayoutManager and an adapter that implements BubbleTextGetter, and does
 * nothing without them.
 */
package com.dalrovia.widget.fastscrolleralphabet;

import android.content.Context;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.dalrovia.widget.fastscrolleralphabet.models.AlphabetItem;

import java.util.ArrayList;
import java.util.List;

/**
 * Vertical letter index beside a list: touching or dragging over a letter scrolls the list to it,
 * and the letter of the first visible item is highlighted.
 */
public class RecyclerViewFastScroller extends LinearLayout {

    /**
     * Implemented by the list's adapter: the index letter of the item at a position, or null.
     */
    public interface BubbleTextGetter {

        String getTextToShowInBubble(int position);
    }

    /**
     * Same order as the child views: entry i belongs to child i.
     */
    private final List<AlphabetItem> alphabet = new ArrayList<>();

    private RecyclerView recyclerView;

    /**
     * Kept as one instance so that setRecyclerView can remove it from the previous list.
     */
    private final RecyclerView.OnScrollListener scrollListener = new RecyclerView.OnScrollListener() {

        @Override
        public void onScrolled(@NonNull RecyclerView view, int dx, int dy) {

            highlightFirstVisible();
        }
    };

    public RecyclerViewFastScroller(Context context) {

        this(context, null);
    }

    public RecyclerViewFastScroller(Context context, AttributeSet attrs) {

        super(context, attrs);

        setOrientation(VERTICAL);
        setGravity(Gravity.CENTER_HORIZONTAL);
    }

    public void setRecyclerView(RecyclerView recyclerView) {

        // Detaches from the old list first, so only one list drives the highlight; passing null
        // only detaches.
        if (this.recyclerView != null) {

            this.recyclerView.removeOnScrollListener(scrollListener);
        }

        this.recyclerView = recyclerView;

        if (recyclerView != null) {

            recyclerView.addOnScrollListener(scrollListener);
        }
    }

    public void setUpAlphabet(List<AlphabetItem> items) {

        alphabet.clear();

        // Null is treated like an empty list and leaves the strip empty.
        if (items != null) {

            alphabet.addAll(items);
        }

        removeAllViews();

        for (AlphabetItem item : alphabet) {

            TextView letter = new TextView(getContext());

            letter.setText(item.getWord());
            letter.setGravity(Gravity.CENTER);
            // Height 0 with weight 1 gives every letter an equal share of the height, which the
            // index calculation in onTouchEvent assumes.
            letter.setLayoutParams(new LayoutParams(LayoutParams.WRAP_CONTENT, 0, 1f));

            addView(letter);
        }

        highlightFirstVisible();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {

        int action = event.getActionMasked();

        // With an empty alphabet, or for any action except down or move (such as up or cancel),
        // the default handling applies.
        if (alphabet.isEmpty() || (action != MotionEvent.ACTION_DOWN && action != MotionEvent.ACTION_MOVE)) {

            return super.onTouchEvent(event);
        }

        // Example: height 520, 26 letters and y = 130 give 130 / 520 × 26 = 6.5, so index 6, the
        // seventh letter. Math.max(1, height) avoids dividing by zero before layout, and the clamp
        // below handles drags above or below the strip.
        int index = (int) (event.getY() / Math.max(1, getHeight()) * alphabet.size());

        scrollTo(alphabet.get(Math.max(0, Math.min(alphabet.size() - 1, index))));

        return true;
    }

    private void scrollTo(AlphabetItem item) {

        if (recyclerView == null) {

            return;
        }

        RecyclerView.LayoutManager manager = recyclerView.getLayoutManager();

        if (manager instanceof LinearLayoutManager) {

            ((LinearLayoutManager) manager).scrollToPositionWithOffset(item.getPosition(), 0);

        } else {

            recyclerView.scrollToPosition(item.getPosition());
        }

        // Highlights at once instead of waiting for the scroll callback.
        setActive(item);
    }

    private void highlightFirstVisible() {

        if (recyclerView == null || !(recyclerView.getAdapter() instanceof BubbleTextGetter)
                || !(recyclerView.getLayoutManager() instanceof LinearLayoutManager)) {

            return;
        }

        // Gives -1 when no item is visible; the word is then null, no letter matches, and the
        // previous highlight remains.
        int first = ((LinearLayoutManager) recyclerView.getLayoutManager()).findFirstVisibleItemPosition();

        String word = first < 0 ? null : ((BubbleTextGetter) recyclerView.getAdapter()).getTextToShowInBubble(first);

        for (AlphabetItem item : alphabet) {

            // The first letter with an equal word wins.
            if (item.getWord() != null && item.getWord().equals(word)) {

                setActive(item);

                return;
            }
        }
    }

    private void setActive(AlphabetItem active) {

        for (int i = 0; i < alphabet.size(); i++) {

            AlphabetItem item = alphabet.get(i);
            item.setActive(item == active);

            TextView letter = (TextView) getChildAt(i);
            letter.setTypeface(null, item.isActive() ? Typeface.BOLD : Typeface.NORMAL);
            letter.setAlpha(item.isActive() ? 1f : 0.6f);
        }
    }
}
