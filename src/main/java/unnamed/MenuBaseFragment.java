/*
 * Base for list screens: onCreateView asks the subclass for its item strings, then for an adapter,
 * and shows them in a vertical RecyclerView. The adapter base class binds each string into the
 * menu_item layout through bindItem and sends taps back to the fragment's onItemClick. onResume
 * calls onMenuShown.
 */
package unnamed;

import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.synetro.dragoneggs.R;

import java.util.List;

/**
 * A list of menu items. Subclasses give the items and the adapter; clicks come to onItemClick.
 */
public abstract class MenuBaseFragment extends BaseFragment {
    /**
     * Null until the first onCreateView, then rebuilt each time the view is created.
     */
    private List<String> items;

    protected abstract List<String> buildMenuItems();

    protected abstract RecyclerView.Adapter createAdapter();

    public List<String> getItems() {
        return items;
    }

    /**
     * The adapter ignores the returned value.
     */
    public boolean onItemClick(View view, int position) {
        return false;
    }

    /**
     * Runs each time the menu is resumed.
     */
    public void onMenuShown() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Items are set before createAdapter so that the new adapter can take getItems().
        items = buildMenuItems();
        RecyclerView recyclerView = new RecyclerView(getActivity());
        recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
        recyclerView.setAdapter(createAdapter());
        return recyclerView;
    }

    @Override
    public void onResume() {
        super.onResume();
        onMenuShown();
    }

    /**
     * An inner rather than static class, so its click listener can reach the enclosing fragment's
     * onItemClick.
     */
    public abstract class MenuBaseAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
        private final List<String> items;

        public MenuBaseAdapter(List<String> items) {
            this.items = items;
        }

        protected abstract void bindItem(String item, ImageView imageView, TextView textView, TextView info);

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            // RecyclerView.ViewHolder is abstract, hence the empty anonymous subclass.
            return new RecyclerView.ViewHolder(LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.menu_item, parent, false)) {
            };
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, final int position) {
            View itemView = holder.itemView;
            bindItem(items.get(position), (ImageView) itemView.findViewById(R.id.iv_icon),
                    (TextView) itemView.findViewById(R.id.tv_text), (TextView) itemView.findViewById(R.id.tv_info));
            // A new listener is set on every bind, so a recycled view reports the position it was
            // last bound to.
            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    onItemClick(view, position);
                }
            });
        }

        @Override
        public int getItemCount() {
            return items.size();
        }
    }
}
