/*
 * Shows a titleless dialog that cannot be cancelled, with a message and a progress view that fades
 * in. Because setCancelable(false) blocks the back key and outside touches, the caller must
 * dismiss it in code when its work ends. The activity is kept only to read the platform's short
 * animation duration.
 */
package velrivo.ubipost_courses.dialogs;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.app.Activity;
import android.app.Dialog;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.TextView;

import velrivo.ubipost_courses.R;

public class WaitDialog extends Dialog {

    private String mtext;
    private Activity mactivity;

    public WaitDialog(Activity a,String text) {
        super(a);
        mtext = text;
        mactivity =a;
        setCancelable(false);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.wait_dialog);
        TextView txt_wait = (TextView) findViewById(R.id.wait_text);
        txt_wait.setText(mtext);
        getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));


        // The platform's short animation time is used as the fade-in duration.
        int shortAnimTime = mactivity.getResources().getInteger(android.R.integer.config_shortAnimTime);

        final View mProgressView = findViewById(R.id.wait_progress);
        // This animates the progress view's alpha to fully opaque over that duration, then marks
        // the view VISIBLE when the animation ends.
        mProgressView.animate().setDuration(shortAnimTime).alpha(
                1).setListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                mProgressView.setVisibility(View.VISIBLE);
            }
        });
    }
}
