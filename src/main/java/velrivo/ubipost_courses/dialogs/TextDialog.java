/*
 * Shows a titleless dialog with a label and a text field, and returns the typed text to a
 * TextReturnInterface callback when OK is pressed. One constructor can prefill the field, and the
 * other leaves it empty. onCreate inflates text_dialog, applies the label and any prefill, and
 * asks for the soft keyboard as soon as the window appears.
 */
package velrivo.ubipost_courses.dialogs;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import velrivo.ubipost_courses.R;

public class TextDialog extends Dialog implements View.OnClickListener{


    public Button ok;
    public Dialog d;
    public EditText editText;
    private TextReturnInterface result;
    private String text;
    /**
     * A null value means no prefill; only the four-argument constructor sets it.
     */
    private String content=null;

    public TextDialog(Activity a,String txt,String content, TextReturnInterface i) {
        super(a);
        text=txt;
        result = i;
        this.content=content;
    }
    public TextDialog(Activity a,String txt, TextReturnInterface i) {
        super(a);
        text=txt;
        result = i;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.text_dialog);
        ok =  (Button) findViewById(R.id.btn_ok_dia2);
        ok.setOnClickListener(this);
        editText = (EditText) findViewById(R.id.edit_txt_dia2);
        if(content!=null){
            editText.setText(content);
            // This places the cursor after the prefilled text so typing appends to it. For "abc"
            // the cursor goes to index 3.
            editText.setSelection(content.length());
        }
        TextView label = (TextView) findViewById(R.id.txt_dia2);
        label.setText(text);
        getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
        // This opens the keyboard with the dialog, so the user can type without first tapping the
        // field.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_ok_dia2:
                dismiss();
                // The callback gets the field's text as a String, which is empty rather than null
                // when nothing was typed.
                result.returnedValue(editText.getText().toString());
                break;
            default:

                break;
        }
        dismiss();
    }
}
