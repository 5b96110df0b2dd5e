/*
 * Shows a titleless dialog where the user picks an integer between the bounds given at
 * construction, and hands the choice to a NumericReturnInterface callback. The constructor only
 * stores the bounds, label and callback. onCreate runs when the dialog is first shown: it inflates
 * numeric_dialog, applies the stored values to the NumberPicker and label, and routes the OK
 * button to onClick.
 */
package velrivo.ubipost_courses.dialogs;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.NumberPicker;
import android.widget.TextView;

import velrivo.ubipost_courses.R;

public class NumericDialog extends Dialog implements View.OnClickListener{


    public Button ok;
    public Dialog d;
    public NumberPicker picker;
    private NumericReturnInterface result;
    private String text;
    private int minVal;
    private int maxVal;

    public NumericDialog(Activity a,int min, int max,String txt, NumericReturnInterface i) {
        super(a);
        minVal=min;
        maxVal=max;
        text=txt;
        result = i;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.numeric_dialog);
        ok =  (Button) findViewById(R.id.btn_ok_dia);
        ok.setOnClickListener(this);
        picker = (NumberPicker) findViewById(R.id.number_dia);
        picker.setMaxValue(maxVal);
        picker.setMinValue(minVal);
        TextView label = (TextView) findViewById(R.id.txt_dia);
        label.setText(text);
        // A transparent window background hides the default dialog frame, so only the shapes drawn
        // by the numeric_dialog layout are visible.
        getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_ok_dia:
                // The callback runs after dismiss, so any dialog it opens is not stacked over this
                // one; the picker still holds its value after dismissal.
                dismiss();
                result.returnedValue(picker.getValue());
                break;
            default:

                break;
        }
        // Any click that reaches onClick closes the dialog. In the OK case it is already
        // dismissed, and dismissing a closed dialog has no effect.
        dismiss();
    }
}
