/*
 * Shows a dialog with no title, one message and one button, with both texts taken from
 * DragonEggsResources. The button only dismisses the dialog, and every dismissal is reported to an
 * optional listener.
 */
package unnamed;

import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.synetro.dragoneggs.DragonEggsResources;
import com.synetro.dragoneggs.R;

/**
 * Tells the player to come closer to the place.
 */
public class TooFarDialog extends DialogFragment {

    public interface DismissListener {
        void onDismissed();
    }

    /**
     * Stays null until set, and onDismiss then skips the call.
     */
    private DismissListener dismissListener;

    /**
     * Returns this so the call can be chained right after construction, before show.
     */
    public TooFarDialog setDismissListener(DismissListener dismissListener) {
        this.dismissListener = dismissListener;
        return this;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Theme 0 keeps the default dialog theme and only drops the title bar.
        setStyle(STYLE_NO_TITLE, 0);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.too_far, container, false);
        ((TextView) rootView.findViewById(R.id.tv_message)).setText(DragonEggsResources.too_far);
        Button tryAgain = (Button) rootView.findViewById(R.id.btn_try_again);
        tryAgain.setText(DragonEggsResources.try_again);
        tryAgain.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dismiss();
            }
        });
        return rootView;
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);
        // Runs for any dismissal, by the button or otherwise, after the framework's own handling.
        if (dismissListener != null)
            dismissListener.onDismissed();
    }
}
