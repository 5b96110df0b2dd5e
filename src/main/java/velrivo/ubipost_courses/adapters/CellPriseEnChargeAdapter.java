/*
 * Feeds a RecyclerView from a list of Livraison items, wrapping each inflated row in a
 * CellPriseEnChargeHolder and binding it to the item at its position. The row count is read from
 * the list's current size on every call.
 */
package velrivo.ubipost_courses.adapters;

import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import java.util.List;

import velrivo.ubipost_courses.R;
import velrivo.ubipost_courses.entity.Livraison;
import velrivo.ubipost_courses.holders.CellPriseEnChargeHolder;

public class CellPriseEnChargeAdapter extends RecyclerView.Adapter<CellPriseEnChargeHolder> {

    List<Livraison> list;

    public CellPriseEnChargeAdapter(List<Livraison> list) {
        this.list = list;
    }


    @Override
    public CellPriseEnChargeHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Uses the same cell_livraisons layout as CellLivraisonAdapter, so only the holder's bind
        // logic can make these rows look different.
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.cell_livraisons, parent, false);
        return new CellPriseEnChargeHolder(view);
    }

    @Override
    public void onBindViewHolder(CellPriseEnChargeHolder holder, int position) {
        Livraison myObject = list.get(position);
        holder.bind(myObject);
    }

    @Override
    public int getItemCount() {
        return list.size();
    }
}
