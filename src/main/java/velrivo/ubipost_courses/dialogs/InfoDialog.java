/*
 * Small dialog that shows one message and closes with its OK button.
 */
package velrivo.ubipost_courses.dialogs;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.TextView;

import velrivo.ubipost_courses.R;

/**
 * Untitled dialog showing a message; its OK button closes it.
 */
public class InfoDialog extends Dialog {

    /**
     * Message given to the constructor and shown when the dialog is created.
     */
    private String mtext;

    public InfoDialog(Activity a, String text) {
        super(a);
        mtext = text;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must come before setContentView, since the window feature can't be set once content is
        // added.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.info_dialog);
        TextView txt_info = (TextView) findViewById(R.id.info_text);
        txt_info.setText(mtext);
        findViewById(R.id.btn_ok_info).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
        // Transparent window, so only the layout's own background shows.
        getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
    }
}
