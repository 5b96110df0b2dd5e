/*
 * Receives the text entered in TextDialog once OK is pressed.
 */
package velrivo.ubipost_courses.dialogs;

public interface TextReturnInterface {

    public void returnedValue(String value);
}
