package app.screens;

import android.content.Context;
import android.view.View;

import androidx.fragment.app.Fragment;

import com.solsalor.csg.mobilereader.MobileReaderApplication;

/**
 * Sets a background bitmap on the host's root view. A request made while not resumed is kept and
 * applied on the next onResume call.
 */
public class BackgroundFragment extends Fragment {

    public static final String CODE_KEY = "A904CE4F";

    private ViewProvider host;
    private MobileReaderApplication app;

    private boolean resumed;
    private boolean backgroundPending;
    private int backgroundRes;

    @Override
    public void onResume() {
        super.onResume();
        resumed = true;
        applyBackground();
    }

    @Override
    public void onPause() {
        super.onPause();
        resumed = false;
    }

    private void applyBackground() {
        if (backgroundPending)
            app.setViewBackgroundBitmap(host.getRootView(), backgroundRes);
    }

    public void setBackground(int resId){
        backgroundRes = resId;
        // The pending flag is never cleared, so every later onResume call applies the last background
        // again.
        backgroundPending = true;
        if (resumed)
            applyBackground();

    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (!(context instanceof ViewProvider)){
            throw new ClassCastException(context.toString()
                    + " must implement " + ViewProvider.class.getName());
        }
        host = (ViewProvider)context;
        app = (MobileReaderApplication) context.getApplicationContext();
    }

    public interface ViewProvider{
       View getRootView();
    }
}
