/*
 * Receives the integer chosen in NumericDialog once OK is pressed.
 */
package velrivo.ubipost_courses.dialogs;

public interface NumericReturnInterface {

    public void returnedValue(int value);
}
