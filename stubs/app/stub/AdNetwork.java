package app.stub;

import android.content.Context;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the third-party ad networks that the ad policy names. Those are ad services and are
 * not rebuilt: for any vendor this builds plain ad views, a solid block with the word "Ad" and a
 * "Close" control, with no network, and answers on the main looper like a network.
 */
public class AdNetwork {

    /** This stand-in's error code for a vendor that the policy gives no ad unit id. */
    public static final int ERROR_NO_AD_UNIT = 40020;

    public interface Listener {
        void onLoad(List<View> views);

        void onClick();

        /** The ad's Close control was pressed; the ad view has left its parent. */
        void onClose();

        void onError(int code, String message);
    }

    /** Answers with count ad views of width by height pixels; a height of 0 wraps the content. */
    public static void load(final Context context, final String vendor, final String adUnitId, final int width,
                            final int height, final int count, final Listener listener) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (adUnitId == null || adUnitId.isEmpty()) {
                    listener.onError(ERROR_NO_AD_UNIT, vendor + ": no ad unit id");
                    return;
                }
                List<View> views = new ArrayList<View>();
                for (int i = 0; i < count; i++) {
                    views.add(adView(context, width, height, listener));
                }
                listener.onLoad(views);
            }
        });
    }

    private static View adView(Context context, int width, int height, final Listener listener) {
        final LinearLayout view = new LinearLayout(context);
        view.setOrientation(LinearLayout.VERTICAL);
        view.setGravity(Gravity.CENTER);
        view.setBackgroundColor(0xFF1A237E);
        view.setLayoutParams(new ViewGroup.LayoutParams(width, height > 0 ? height : ViewGroup.LayoutParams.WRAP_CONTENT));
        TextView text = new TextView(context);
        text.setText("Ad");
        text.setTextColor(Color.WHITE);
        view.addView(text);
        Button close = new Button(context);
        close.setText("Close");
        close.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (view.getParent() != null) {
                    ((ViewGroup) view.getParent()).removeView(view);
                }
                listener.onClose();
            }
        });
        view.addView(close);
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                listener.onClick();
            }
        });
        return view;
    }
}
