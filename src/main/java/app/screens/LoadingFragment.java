/*
 * Shows a loading layout with a gray background. Its progress bar is made visible only after a
 * two-second delay, by a runnable that onDetach removes.
 */
package app.screens;

import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.solsalor.csg.mobilereader.R;
import com.solsalor.csg.mobilereader.Utils;

public class LoadingFragment extends BackgroundFragment {
	
	private Handler handler;
    private Runnable showProgressRunnable;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		final View view = inflater.inflate(R.layout.fragment_loading, container, false);
        Utils.checkNotNull(view);

        showProgressRunnable = new Runnable() {
            @Override
            public void run() {
                view.findViewById(R.id.progressBar).setVisibility(View.VISIBLE);
            }
        };
        handler = new Handler();
        // If the fragment detaches within the 2000 ms, the runnable is removed and the bar is
        // never made visible by this code.
        handler.postDelayed(showProgressRunnable, 2000);
        // Goes through the parent class, which applies the background now if resumed or on the
        // next onResume.
        setBackground(R.drawable.background_gray_low_contrast);
		return view;
	}

    @Override
    public void onDetach() {
        super.onDetach();
        // The pending runnable is removed so it never runs after onDetach.
        handler.removeCallbacks(showProgressRunnable);
    }
}
