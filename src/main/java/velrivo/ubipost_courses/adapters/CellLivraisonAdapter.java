/*
 * Feeds a RecyclerView from a list of Livraison items. Each row is inflated from the
 * cell_livraisons layout and wrapped in a CellLivraisonHolder, and the item at the row's position
 * is handed to the holder's bind method. The row count is read from the list's current size on
 * every call.
 */
package velrivo.ubipost_courses.adapters;

import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import java.util.List;

import velrivo.ubipost_courses.R;
import velrivo.ubipost_courses.entity.Livraison;
import velrivo.ubipost_courses.holders.CellLivraisonHolder;

public class CellLivraisonAdapter extends RecyclerView.Adapter<CellLivraisonHolder> {

    List<Livraison> list;

    public CellLivraisonAdapter(List<Livraison> list) {
        this.list = list;
    }


    @Override
    public CellLivraisonHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Passing false keeps the inflater from attaching the row to parent, because the
        // RecyclerView adds the row itself.
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.cell_livraisons, parent, false);
        return new CellLivraisonHolder(view);
    }

    @Override
    public void onBindViewHolder(CellLivraisonHolder holder, int position) {
        Livraison myObject = list.get(position);
        holder.bind(myObject);
    }

    @Override
    public int getItemCount() {
        return list.size();
    }
}
