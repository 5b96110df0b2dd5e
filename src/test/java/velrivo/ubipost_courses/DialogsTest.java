/*
 * Checks four dialog classes on a running launcher activity. The text and number dialogs must hand
 * the user's edited value to their callback when OK is clicked. The info dialog must show its text
 * and close on OK, and the wait dialog must show its text and refuse to be cancelled. Each test
 * first logs in through startLoggedIn, so the dialogs have a live activity to attach to.
 */
package velrivo.ubipost_courses;

import android.widget.EditText;
import android.widget.NumberPicker;
import android.widget.TextView;

import org.junit.Test;

import velrivo.ubipost_courses.dialogs.InfoDialog;
import velrivo.ubipost_courses.dialogs.NumericDialog;
import velrivo.ubipost_courses.dialogs.NumericReturnInterface;
import velrivo.ubipost_courses.dialogs.TextDialog;
import velrivo.ubipost_courses.dialogs.TextReturnInterface;
import velrivo.ubipost_courses.dialogs.WaitDialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

/**
 * The text, number, info and wait dialogs.
 */
public class DialogsTest extends AppTest {

    @Test
    public void textAndNumericDialogsHandBackTheirValue() throws Exception {
        MainActivity main = startLoggedIn();
        // A one-slot array lets the anonymous callback, which can only capture effectively final
        // locals, pass the value back to the test.
        final String[] text = new String[1];
        TextDialog textDialog = new TextDialog(main, "Commentaire", "Porte", new TextReturnInterface() {
            @Override
            public void returnedValue(String value) {
                text[0] = value;
            }
        });
        textDialog.show();
        EditText edit = textDialog.findViewById(R.id.edit_txt_dia2);
        assertEquals("Porte", edit.getText().toString());
        // Appending to the prefilled text, instead of replacing it, shows that OK reads the
        // field's current content: "Porte" plus " B" must arrive as "Porte B".
        edit.append(" B");
        textDialog.findViewById(R.id.btn_ok_dia2).performClick();
        assertEquals("Porte B", text[0]);
        // OK must both deliver the value and dismiss the dialog.
        assertFalse(textDialog.isShowing());

        final int[] number = new int[1];
        NumericDialog numericDialog = new NumericDialog(main, 1, 5, "Paquets", new NumericReturnInterface() {
            @Override
            public void returnedValue(int value) {
                number[0] = value;
            }
        });
        numericDialog.show();
        assertEquals("Paquets", ((TextView) numericDialog.findViewById(R.id.txt_dia)).getText().toString());
        ((NumberPicker) numericDialog.findViewById(R.id.number_dia)).setValue(3);
        // OK must hand back whatever value the picker holds when it is clicked, here the 3 set
        // just above.
        numericDialog.findViewById(R.id.btn_ok_dia).performClick();
        assertEquals(3, number[0]);
    }

    @Test
    public void infoAndWaitDialogsShowTheirText() throws Exception {
        MainActivity main = startLoggedIn();
        InfoDialog info = new InfoDialog(main, "Badge inconnu !");
        info.show();
        assertEquals("Badge inconnu !", ((TextView) info.findViewById(R.id.info_text)).getText().toString());
        info.findViewById(R.id.btn_ok_info).performClick();
        assertFalse(info.isShowing());

        WaitDialog wait = new WaitDialog(main, "Connexion en cours, veuillez patienter...");
        wait.show();
        assertEquals("Connexion en cours, veuillez patienter...", ((TextView) wait.findViewById(R.id.wait_text)).getText().toString());
        // A dialog that is not cancelable cannot be dismissed by a back press or an outside touch.
        assertFalse(shadowOf(wait).isCancelable());
    }
}
