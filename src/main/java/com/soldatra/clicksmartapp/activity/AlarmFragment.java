/*
 * Shows a screen whose layout is chosen by a stored boolean and runs a looping frame animation
 * over twenty ImageViews, split into an up group and a down group of five positions with two views
 * each. onCreateView inflates the layout, then posts a Runnable to a Handler that redraws every 75
 * ms and reposts itself. On each tick, a step counter picks the one position in each group that
 * shows the ..._jezdic drawable, while every other position shows its own numbered drawable. The
 * Handler and the useWhite flag are fields shared by onCreateView, the Runnable and onDestroyView.
 * onDestroyView has to clear the Handler's queue, because nothing else ends the loop.
 */
package com.soldatra.clicksmartapp.activity;

import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import com.soldatra.clicksmartapp.R;
import com.soldatra.clicksmartapp.common.PrefsStore;

/**
 * Beyond the Handler and the theme flag, the fragment keeps no animation state. The frame counter
 * lives inside the Runnable, so each call of onCreateView builds a fresh Runnable and starts the
 * cycle again from step 0.
 */
public class AlarmFragment extends Fragment {

    /**
     * Set in onCreateView and used both to post ticks and, in onDestroyView, to cancel them. It
     * stays null until the first onCreateView, so onDestroyView depends on the normal Fragment
     * lifecycle, where onCreateView has already run.
     */
    private Handler handler;
    /**
     * Chooses between the two layouts and the two sets of drawables. It is written once per
     * onCreateView and read on every tick, so a change to the stored preference shows only when
     * the view is created again.
     */
    private boolean useWhite = false;

    /**
     * Returns the inflated root view at once. The first animation tick is only posted here and
     * runs 75 ms later, after this method has returned.
     */
    @Override
    public View onCreateView(final LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Read before inflation because the same flag picks the layout here and the drawables on
        // every tick. The Runnable looks up the same twenty up and down ids in whichever layout
        // was inflated, so each of the two layouts needs all of them.
        useWhite = PrefsStore.INSTANCE.getBoolean(getString(R.string.enableWhite));
        // Inflate the layout for this fragment
        final View view = inflater.inflate(useWhite ? R.layout.white_fragment_alarm : R.layout.fragment_alarm, container, false);
        // Execute animation

        handler = new Handler();
        // Each run draws one frame and then reposts itself, so a single posted callback keeps the
        // loop going until the Handler queue is cleared. The lookups use the final local view
        // captured here, so they always hit the view inflated by this call.
        final Runnable ticker = new Runnable() {
            // The frame counter, private to this Runnable instance and starting at 0. No branch
            // below handles 0, so the very first tick draws nothing and only advances the counter
            // to 1.
            int step = 0;

            // Handler() with no argument binds to the current thread's Looper. Fragment lifecycle
            // callbacks such as onCreateView run on the main thread, so this method also runs
            // there, where changing the ImageViews is allowed.
            @Override
            public void run() {
                // Every branch rewrites all twenty views, not only the ones that changed, so a
                // frame never depends on what the previous frame left behind. In frame k, both
                // views at position k in the up group and in the down group get the ..._jezdic
                // drawable. Every other position p gets its own numbered drawable: sedy_puntik_p,
                // or w_alarm_sedy_puntik_p when useWhite is set. At step 3, for example, up3_1,
                // up3_2, down3_1 and down3_2 show the ..._jezdic image, while positions 1, 2, 4
                // and 5 show their numbered images.
                if (step == 1) {
                    ((ImageView) view.findViewById(R.id.up1_1)).setImageResource(useWhite ? R.drawable.w_alarm_fialovy_puntik_jezdic : R.drawable.bily_puntik_jezdic);
                    ((ImageView) view.findViewById(R.id.up1_2)).setImageResource(useWhite ? R.drawable.w_alarm_fialovy_puntik_jezdic : R.drawable.bily_puntik_jezdic);
                    ((ImageView) view.findViewById(R.id.up2_1)).setImageResource(useWhite ? R.drawable.w_alarm_sedy_puntik_2 : R.drawable.sedy_puntik_2);
                    ((ImageView) view.findViewById(R.id.up2_2)).setImageResource(useWhite ? R.drawable.w_alarm_sedy_puntik_2 : R.drawable.sedy_puntik_2);
                    ((ImageView) view.findViewById(R.id.up3_1)).setImageResource(useWhite ? R.drawable.w_alarm_sedy_puntik_3 : R.drawable.sedy_puntik_3);
                    ((ImageView) view.findViewById(R.id.up3_2)).setImageResource(useWhite ? R.drawable.w_alarm_sedy_puntik_3 : R.drawable.sedy_puntik_3);
                    ((ImageView) view.findViewById(R.id.up4_1)).setImageResource(useWhite ? R.drawable.w_alarm_sedy_puntik_4 : R.drawable.sedy_puntik_4);
                    ((ImageView) view.findViewById(R.id.up4_2)).setImageResource(useWhite ? R.drawable.w_alarm_sedy_puntik_4 : R.drawable.sedy_puntik_4);
                    ((ImageView) view.findViewById(R.id.up5_1)).setImageResource(useWhite ? R.drawable.w_alarm_sedy_puntik_5 : R.drawable.sedy_puntik_5);
                    ((ImageView) view.findViewById(R.id.up5_2)).setImageResource(useWhite ? R.drawable.w_alarm_sedy_puntik_5 : R.drawable.sedy_puntik_5);
//down
                    ((ImageView) view.findViewById(R.id.down1_1)).setImageResource(useWhite ? R.drawable.w_alarm_fialovy_puntik_jezdic : R.drawable.bily_puntik_jezdic);
                    ((ImageView) view.findViewById(R.id.down1_2)).setImageResource(useWhite ? R.drawable.w_alarm_fialovy_puntik_jezdic
                            : R.drawable.bily_puntik_jezdic);

                    ((ImageView) view.findViewById(R.id.down2_1)).setImageResource(useWhite ? R.drawable.w_alarm_sedy_puntik_2 : R.drawable.sedy_puntik_2);
                    ((ImageView) view.findViewById(R.id.down2_2)).setImageResource(useWhite ? R.drawable.w_alarm_sedy_puntik_2 : R.drawable.sedy_puntik_2);
                    ((ImageView) view.findViewById(R.id.down3_1)).setImageResource(useWhite ? R.drawable.w_alarm_sedy_puntik_3 : R.drawable.sedy_puntik_3);
                    ((ImageView) view.findViewById(R.id.down3_2)).setImageResource(useWhite ? R.drawable.w_alarm_sedy_puntik_3 : R.drawable.sedy_puntik_3);
                    ((ImageView) view.findViewById(R.id.down4_1)).setImageResource(useWhite ? R.drawable.w_alarm_sedy_puntik_4 : R.drawable.sedy_puntik_4);
                    ((ImageView) view.findViewById(R.id.down4_2)).setImageResource(useWhite ? R.drawable.w_alarm_sedy_puntik_4 : R.drawable.sedy_puntik_4);
                    ((ImageView) view.findViewById(R.id.down5_1)).setImageResource(useWhite ? R.drawable.w_alarm_sedy_puntik_5 : R.drawable.sedy_puntik_5);
                    ((ImageView) view.findViewById(R.id.down5_2)).setImageResource(useWhite ? R.drawable.w_alarm_sedy_puntik_5 : R.drawable.sedy_puntik_5);
                } else if (step == 2) {
//up
                    ((ImageView) view.findViewById(R.id.up1_1)).setImageResource(useWhite ? R.drawable.w_alarm_sedy_puntik_1 : R.drawable.sedy_puntik_1);
                    ((ImageView) view.findViewById(R.id.up1_2)).setImageResource(useWhite ? R.drawable.w_alarm_sedy_puntik_1 : R.drawable.sedy_puntik_1);
                    ((ImageView) view.findViewById(R.id.up2_1)).setImageResource(useWhite ? R.drawable.w_alarm_fialovy_puntik_jezdic : R.drawable.bily_puntik_jezdic);
                    ((ImageView) view.findViewById(R.id.up2_2)).setImageResource(useWhite ? R.drawable.w_alarm_fialovy_puntik_jezdic : R.drawable.bily_puntik_jezdic);
                    ((ImageView) view.findViewById(R.id.up3_1)).setImageResource(useWhite ? R.drawable.w_alarm_sedy_puntik_3 : R.drawable.sedy_puntik_3);
                    ((ImageView) view.findViewById(R.id.up3_2)).setImageResource(useWhite ? R.drawable.w_alarm_sedy_puntik_3 : R.drawable.sedy_puntik_3);
                    ((ImageView) view.findViewById(R.id.up4_1)).setImageResource(useWhite ? R.drawable.w_alarm_sedy_puntik_4 : R.drawable.sedy_puntik_4);
                    ((ImageView) view.findViewById(R.id.up4_2)).setImageResource(useWhite ? R.drawable.w_alarm_sedy_puntik_4 : R.drawable.sedy_puntik_4);
                    ((ImageView) view.findViewById(R.id.up5_1)).setImageResource(useWhite ? R.drawable.w_alarm_sedy_puntik_5 : R.drawable.sedy_puntik_5);
                    ((ImageView) view.findViewById(R.id.up5_2)).setImageResource(useWhite ? R.drawable.w_alarm_sedy_puntik_5 : R.drawable.sedy_puntik_5);
//down
                    ((ImageView) view.findViewById(R.id.down1_1)).setImageResource(useWhite ? R.drawable.w_alarm_sedy_puntik_1 : R.drawable.sedy_puntik_1);
                    ((ImageView) view.findViewById(R.id.down1_2)).setImageResource(useWhite ? R.drawable.w_alarm_sedy_puntik_1 : R.drawable.sedy_puntik_1);
                    ((ImageView) view.findViewById(R.id.down2_1)).setImageResource(useWhite ? R.drawable.w_alarm_fialovy_puntik_jezdic : R.drawable.bily_puntik_jezdic);
                    ((ImageView) view.findViewById(R.id.down2_2)).setImageResource(useWhite ? R.drawable.w_alarm_fialovy_puntik_jezdic : R.drawable.bily_puntik_jezdic);
                    ((ImageView) view.findViewById(R.id.down3_1)).setImageResource(useWhite ? R.drawable.w_alarm_sedy_puntik_3 : R.drawable.sedy_puntik_3);
                    ((ImageView) view.findViewById(R.id.down3_2)).setImageResource(useWhite ? R.drawable.w_alarm_sedy_puntik_3 : R.drawable.sedy_puntik_3);
                    ((ImageView) view.findViewById(R.id.down4_1)).setImageResource(useWhite ? R.drawable.w_alarm_sedy_puntik_4 : R.drawable.sedy_puntik_4);
                    ((ImageView) view.findViewById(R.id.down4_2)).setImageResource(useWhite ? R.drawable.w_alarm_sedy_puntik_4 : R.drawable.sedy_puntik_4);
                    ((ImageView) view.findViewById(R.id.down5_1)).setImageResource(useWhite ? R.drawable.w_alarm_sedy_puntik_5 : R.drawable.sedy_puntik_5);
                    ((ImageView) view.findViewById(R.id.down5_2)).setImageResource(useWhite ? R.drawable.w_alarm_sedy_puntik_5 : R.drawable.sedy_puntik_5);
                } else if (step == 3) {
//up
                    ((ImageView) view.findViewById(R.id.up1_1)).setImageResource(useWhite ? R.drawable.w_alarm_sedy_puntik_1 : R.drawable.sedy_puntik_1);
                    ((ImageView) view.findViewById(R.id.up1_2)).setImageResource(useWhite ? R.drawable.w_alarm_sedy_puntik_1 : R.drawable.sedy_puntik_1);
                    ((ImageView) view.findViewById(R.id.up2_1)).setImageResource(useWhite ? R.drawable.w_alarm_sedy_puntik_2 : R.drawable.sedy_puntik_2);
                    ((ImageView) view.findViewById(R.id.up2_2)).setImageResource(useWhite ? R.drawable.w_alarm_sedy_puntik_2 : R.drawable.sedy_puntik_2);
                    ((ImageView) view.findViewById(R.id.up3_1)).setImageResource(useWhite ? R.drawable.w_alarm_fialovy_puntik_jezdic : R.drawable.bily_puntik_jezdic);
                    ((ImageView) view.findViewById(R.id.up3_2)).setImageResource(useWhite ? R.drawable.w_alarm_fialovy_puntik_jezdic : R.drawable.bily_puntik_jezdic);
                    ((ImageView) view.findViewById(R.id.up4_1)).setImageResource(useWhite ? R.drawable.w_alarm_sedy_puntik_4 : R.drawable.sedy_puntik_4);
                    ((ImageView) view.findViewById(R.id.up4_2)).setImageResource(useWhite ? R.drawable.w_alarm_sedy_puntik_4 : R.drawable.sedy_puntik_4);
                    ((ImageView) view.findViewById(R.id.up5_1)).setImageResource(useWhite ? R.drawable.w_alarm_sedy_puntik_5 : R.drawable.sedy_puntik_5);
                    ((ImageView) view.findViewById(R.id.up5_2)).setImageResource(useWhite ? R.drawable.w_alarm_sedy_puntik_5 : R.drawable.sedy_puntik_5);
//down
                    ((ImageView) view.findViewById(R.id.down1_1)).setImageResource(useWhite ? R.drawable.w_alarm_sedy_puntik_1 : R.drawable.sedy_puntik_1);
                    ((ImageView) view.findViewById(R.id.down1_2)).setImageResource(useWhite ? R.drawable.w_alarm_sedy_puntik_1 : R.drawable.sedy_puntik_1);
                    ((ImageView) view.findViewById(R.id.down2_1)).setImageResource(useWhite ? R.drawable.w_alarm_sedy_puntik_2 : R.drawable.sedy_puntik_2);
                    ((ImageView) view.findViewById(R.id.down2_2)).setImageResource(useWhite ? R.drawable.w_alarm_sedy_puntik_2 : R.drawable.sedy_puntik_2);
                    ((ImageView) view.findViewById(R.id.down3_1)).setImageResource(useWhite ? R.drawable.w_alarm_fialovy_puntik_jezdic : R.drawable.bily_puntik_jezdic);
                    ((ImageView) view.findViewById(R.id.down3_2)).setImageResource(useWhite ? R.drawable.w_alarm_fialovy_puntik_jezdic : R.drawable.bily_puntik_jezdic);
                    ((ImageView) view.findViewById(R.id.down4_1)).setImageResource(useWhite ? R.drawable.w_alarm_sedy_puntik_4 : R.drawable.sedy_puntik_4);
                    ((ImageView) view.findViewById(R.id.down4_2)).setImageResource(useWhite ? R.drawable.w_alarm_sedy_puntik_4 : R.drawable.sedy_puntik_4);
                    ((ImageView) view.findViewById(R.id.down5_1)).setImageResource(useWhite ? R.drawable.w_alarm_sedy_puntik_5 : R.drawable.sedy_puntik_5);
                    ((ImageView) view.findViewById(R.id.down5_2)).setImageResource(useWhite ? R.drawable.w_alarm_sedy_puntik_5 : R.drawable.sedy_puntik_5);
                } else if (step == 4) {
//up
                    ((ImageView) view.findViewById(R.id.up1_1)).setImageResource(useWhite ? R.drawable.w_alarm_sedy_puntik_1 : R.drawable.sedy_puntik_1);
                    ((ImageView) view.findViewById(R.id.up1_2)).setImageResource(useWhite ? R.drawable.w_alarm_sedy_puntik_1 : R.drawable.sedy_puntik_1);
                    ((ImageView) view.findViewById(R.id.up2_1)).setImageResource(useWhite ? R.drawable.w_alarm_sedy_puntik_2 : R.drawable.sedy_puntik_2);
                    ((ImageView) view.findViewById(R.id.up2_2)).setImageResource(useWhite ? R.drawable.w_alarm_sedy_puntik_2 : R.drawable.sedy_puntik_2);
                    ((ImageView) view.findViewById(R.id.up3_1)).setImageResource(useWhite ? R.drawable.w_alarm_sedy_puntik_3 : R.drawable.sedy_puntik_3);
                    ((ImageView) view.findViewById(R.id.up3_2)).setImageResource(useWhite ? R.drawable.w_alarm_sedy_puntik_3 : R.drawable.sedy_puntik_3);
                    ((ImageView) view.findViewById(R.id.up4_1)).setImageResource(useWhite ? R.drawable.w_alarm_fialovy_puntik_jezdic : R.drawable.bily_puntik_jezdic);
                    ((ImageView) view.findViewById(R.id.up4_2)).setImageResource(useWhite ? R.drawable.w_alarm_fialovy_puntik_jezdic : R.drawable.bily_puntik_jezdic);
                    ((ImageView) view.findViewById(R.id.up5_1)).setImageResource(useWhite ? R.drawable.w_alarm_sedy_puntik_5 : R.drawable.sedy_puntik_5);
                    ((ImageView) view.findViewById(R.id.up5_2)).setImageResource(useWhite ? R.drawable.w_alarm_sedy_puntik_5 : R.drawable.sedy_puntik_5);
//down
                    ((ImageView) view.findViewById(R.id.down1_1)).setImageResource(useWhite ? R.drawable.w_alarm_sedy_puntik_1 : R.drawable.sedy_puntik_1);
                    ((ImageView) view.findViewById(R.id.down1_2)).setImageResource(useWhite ? R.drawable.w_alarm_sedy_puntik_1 : R.drawable.sedy_puntik_1);
                    ((ImageView) view.findViewById(R.id.down2_1)).setImageResource(useWhite ? R.drawable.w_alarm_sedy_puntik_2 : R.drawable.sedy_puntik_2);
                    ((ImageView) view.findViewById(R.id.down2_2)).setImageResource(useWhite ? R.drawable.w_alarm_sedy_puntik_2 : R.drawable.sedy_puntik_2);
                    ((ImageView) view.findViewById(R.id.down3_1)).setImageResource(useWhite ? R.drawable.w_alarm_sedy_puntik_3 : R.drawable.sedy_puntik_3);
                    ((ImageView) view.findViewById(R.id.down3_2)).setImageResource(useWhite ? R.drawable.w_alarm_sedy_puntik_3 : R.drawable.sedy_puntik_3);
                    ((ImageView) view.findViewById(R.id.down4_1)).setImageResource(useWhite ? R.drawable.w_alarm_fialovy_puntik_jezdic : R.drawable.bily_puntik_jezdic);
                    ((ImageView) view.findViewById(R.id.down4_2)).setImageResource(useWhite ? R.drawable.w_alarm_fialovy_puntik_jezdic : R.drawable.bily_puntik_jezdic);
                    ((ImageView) view.findViewById(R.id.down5_1)).setImageResource(useWhite ? R.drawable.w_alarm_sedy_puntik_5 : R.drawable.sedy_puntik_5);
                    ((ImageView) view.findViewById(R.id.down5_2)).setImageResource(useWhite ? R.drawable.w_alarm_sedy_puntik_5 : R.drawable.sedy_puntik_5);
                } else if (step == 5) {
//up
                    ((ImageView) view.findViewById(R.id.up1_1)).setImageResource(useWhite ? R.drawable.w_alarm_sedy_puntik_1 : R.drawable.sedy_puntik_1);
                    ((ImageView) view.findViewById(R.id.up1_2)).setImageResource(useWhite ? R.drawable.w_alarm_sedy_puntik_1 : R.drawable.sedy_puntik_1);
                    ((ImageView) view.findViewById(R.id.up2_1)).setImageResource(useWhite ? R.drawable.w_alarm_sedy_puntik_2 : R.drawable.sedy_puntik_2);
                    ((ImageView) view.findViewById(R.id.up2_2)).setImageResource(useWhite ? R.drawable.w_alarm_sedy_puntik_2 : R.drawable.sedy_puntik_2);
                    ((ImageView) view.findViewById(R.id.up3_1)).setImageResource(useWhite ? R.drawable.w_alarm_sedy_puntik_3 : R.drawable.sedy_puntik_3);
                    ((ImageView) view.findViewById(R.id.up3_2)).setImageResource(useWhite ? R.drawable.w_alarm_sedy_puntik_3 : R.drawable.sedy_puntik_3);
                    ((ImageView) view.findViewById(R.id.up4_1)).setImageResource(useWhite ? R.drawable.w_alarm_sedy_puntik_4 : R.drawable.sedy_puntik_4);
                    ((ImageView) view.findViewById(R.id.up4_2)).setImageResource(useWhite ? R.drawable.w_alarm_sedy_puntik_4 : R.drawable.sedy_puntik_4);
                    ((ImageView) view.findViewById(R.id.up5_1)).setImageResource(useWhite ? R.drawable.w_alarm_fialovy_puntik_jezdic : R.drawable.bily_puntik_jezdic);
                    ((ImageView) view.findViewById(R.id.up5_2)).setImageResource(useWhite ? R.drawable.w_alarm_fialovy_puntik_jezdic : R.drawable.bily_puntik_jezdic);
//down
                    ((ImageView) view.findViewById(R.id.down1_1)).setImageResource(useWhite ? R.drawable.w_alarm_sedy_puntik_1 : R.drawable.sedy_puntik_1);
                    ((ImageView) view.findViewById(R.id.down1_2)).setImageResource(useWhite ? R.drawable.w_alarm_sedy_puntik_1 : R.drawable.sedy_puntik_1);
                    ((ImageView) view.findViewById(R.id.down2_1)).setImageResource(useWhite ? R.drawable.w_alarm_sedy_puntik_2 : R.drawable.sedy_puntik_2);
                    ((ImageView) view.findViewById(R.id.down2_2)).setImageResource(useWhite ? R.drawable.w_alarm_sedy_puntik_2 : R.drawable.sedy_puntik_2);
                    ((ImageView) view.findViewById(R.id.down3_1)).setImageResource(useWhite ? R.drawable.w_alarm_sedy_puntik_3 : R.drawable.sedy_puntik_3);
                    ((ImageView) view.findViewById(R.id.down3_2)).setImageResource(useWhite ? R.drawable.w_alarm_sedy_puntik_3 : R.drawable.sedy_puntik_3);
                    ((ImageView) view.findViewById(R.id.down4_1)).setImageResource(useWhite ? R.drawable.w_alarm_sedy_puntik_4 : R.drawable.sedy_puntik_4);
                    ((ImageView) view.findViewById(R.id.down4_2)).setImageResource(useWhite ? R.drawable.w_alarm_sedy_puntik_4 : R.drawable.sedy_puntik_4);
                    ((ImageView) view.findViewById(R.id.down5_1)).setImageResource(useWhite ? R.drawable.w_alarm_fialovy_puntik_jezdic : R.drawable.bily_puntik_jezdic);
                    ((ImageView) view.findViewById(R.id.down5_2)).setImageResource(useWhite ? R.drawable.w_alarm_fialovy_puntik_jezdic : R.drawable.bily_puntik_jezdic);
                    // The reset happens inside the last branch rather than after the if-chain, so
                    // the shared increment below brings the counter straight to 1. From then on
                    // the cycle is 1, 2, 3, 4, 5, 1, and so on, and the no-op value 0 never comes
                    // back.
                    step = 0;
                }
                // Runs on every tick, including the first no-op one, and sets the frame that the
                // next run will draw.
                step++;
                // Reposting with this keeps exactly one callback pending at a time. At 75 ms per
                // tick, one sweep over the five positions takes five ticks, about 375 ms.
                // postDelayed only promises a minimum delay, so the real period can stretch when
                // the main thread is busy.
                handler.postDelayed(this, 75L);
            }
        };
        // Starts the loop. Because step is still 0 here, the first run is a no-op, so position 1
        // is first highlighted about 150 ms after this call.
        handler.postDelayed(ticker, 75L);
        // The view is handed back right away while the Runnable keeps its own reference to it.
        // That reference is why the pending callbacks have to be removed when the view is
        // destroyed.
        return view;
    }

    /**
     * Stops the animation when the fragment's view is torn down. This happens before any later
     * onCreateView, which would replace the handler field with a new Handler and a new Runnable.
     */
    @Override
    public void onDestroyView() {
        // Passing null removes every pending callback and message on this Handler, including the
        // one reposted ticker. Without this, the loop would go on redrawing a view that is no
        // longer shown. Each later onCreateView would also start another loop alongside it, since
        // the old Handler would lose its field reference but keep running.
        handler.removeCallbacksAndMessages(null);
        // The queue is cleared first, and then the superclass finishes the normal Fragment view
        // teardown. The Fragment framework checks that overrides of this callback call through to
        // super.
        super.onDestroyView();
    }
}
