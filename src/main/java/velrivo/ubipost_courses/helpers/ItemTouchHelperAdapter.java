/*
 * Receives a list item's move from one adapter position to another.
 */
package velrivo.ubipost_courses.helpers;

public interface ItemTouchHelperAdapter {

    void onItemMove(int fromPosition, int toPosition);
}
