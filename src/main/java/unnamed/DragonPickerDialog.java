/*
 * Presents the dragons held by TokenStore as a grid in a dialog and reports the one the user taps.
 * onCreateView builds the view and records the screen density. onResume runs each time the dialog
 * shows: it sets a grid whose column count follows the view's width, installs a fresh
 * DragonAdapter with the layout id from newInstance, and loads the dragons. A pick calls the
 * listener's onDragonPicked and then dismisses, and any dismissal, Cancel included, ends in
 * onDismissed.
 */
package unnamed;

import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.synetro.dragoneggs.DragonEggsResources;
import com.synetro.dragoneggs.R;

import java.util.ArrayList;

public class DragonPickerDialog extends DialogFragment {

    private View rootView;
    /**
     * Pixels per dp, used to turn the view width into dp in calculateColumns.
     */
    private float density;
    RecyclerView recyclerView;

    public interface DragonPickListener {
        void onDragonPicked(Dragon dragon);

        void onDismissed();
    }

    DragonPickListener listener;

    /**
     * The layout id is kept in the arguments and handed to DragonAdapter in onResume; 0 is used
     * when it is absent.
     */
    public static DragonPickerDialog newInstance(int layout) {
        Bundle args = new Bundle();
        args.putInt("layout", layout);
        DragonPickerDialog fragment = new DragonPickerDialog();
        fragment.setArguments(args);

        return fragment;
    }

    public DragonPickerDialog setListener(DragonPickListener listener) {
        this.listener = listener;
        return this;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.dragons_to_feed, container, false);
        density = getActivity().getResources().getDisplayMetrics().density;
        ((TextView) rootView.findViewById(R.id.tv_title)).setText(DragonEggsResources.choose_a_dragon);
        recyclerView = (RecyclerView) rootView.findViewById(R.id.rv_content);
        rootView.findViewById(R.id.btn_cancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                DragonPickerDialog.this.dismiss();
            }
        });
        return rootView;
    }

    // One column per 144dp of width, at least one
    private int calculateColumns(View view) {
        // Pixels divided by density give dp: 1080 px at density 3 is 360 dp, and 360 / 144 = 2.5,
        // floored to 2 columns. A view not yet laid out has width 0, giving 0, which the check
        // below raises to 1.
        int columns = (int) Math.floor(view.getWidth() / density / 144.0F);
        if (columns < 1) {
            columns = 1;
        }

        return columns;
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);
        if (listener != null) listener.onDismissed();
    }

    @Override
    public void onResume() {
        super.onResume();
        // This count can be 1 while the width is still 0; the posted task recounts it after
        // layout.
        int cols = calculateColumns(rootView);
        int layout = 0;
        if (getArguments() != null)
            layout = getArguments().getInt("layout", 0);
        recyclerView.setLayoutManager(new GridLayoutManager(getActivity(), cols, GridLayoutManager.VERTICAL, false));
        // The root view has its width only once laid out; the columns are counted again then.
        rootView.post(new Runnable() {
            @Override
            public void run() {
                ((GridLayoutManager) recyclerView.getLayoutManager()).setSpanCount(calculateColumns(rootView));
            }
        });
        // A new adapter is made on every resume, starting empty and filled from TokenStore below.
        // Tapping a dragon notifies the listener before dismissing, so onDragonPicked comes before
        // onDismissed.
        recyclerView.setAdapter(new DragonAdapter(new ArrayList<Dragon>(), layout, new DragonAdapter.DragonClickListener() {
            @Override
            public void onDragonSelected(Dragon dragon) {
                if (listener != null) listener.onDragonPicked(dragon);
                dismiss();
            }
        }));
        // With no dragons the dialog is dismissed, though the empty list is still passed to the
        // adapter afterwards.
        if (TokenStore.getInstance().getTokens().size() < 1) {
            dismiss();
        }
        ((DragonAdapter) recyclerView.getAdapter()).setDragons(TokenStore.getInstance().getTokens());
    }
}
