/*
 * Builds a simple help dialog whose texts come from its arguments Bundle and whose buttons report
 * to an optional listener. The view is built in onCreateView, and setHelpListener can be chained
 * after construction and before showing.
 */
package unnamed;

import android.app.DialogFragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.synetro.dragoneggs.R;

/**
 * Dialog with a title, a message and one or two buttons, read from the arguments "title",
 * "message", "oktext", "canceltext" and "oneOption". Each button tells the listener, then closes.
 */
public class BaseHelpDialog extends DialogFragment {

    public interface HelpDialogListener {
        void onPrimaryAction();

        void onSecondaryAction();
    }

    private HelpDialogListener listener;

    /**
     * The listener lives only in this field, not in the arguments, so a dialog the system
     * re-creates has none; the null checks in the click handlers let the buttons still close it.
     */
    public BaseHelpDialog setHelpListener(HelpDialogListener listener) {
        this.listener = listener;
        return this;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The window title is dropped because the title is shown in the layout's own text view.
        setStyle(STYLE_NO_TITLE, 0);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.info_dialog, container, false);
        // With no arguments an empty Bundle stands in, so title and message are hidden, OK gets
        // the platform's default text and both buttons show.
        Bundle bundle = getArguments() != null ? getArguments() : new Bundle();

        showText((TextView) rootView.findViewById(R.id.tv_title), bundle.getString("title"));
        showText((TextView) rootView.findViewById(R.id.tv_message), bundle.getString("message"));

        Button okButton = (Button) rootView.findViewById(R.id.btn_ok);
        okButton.setText(bundle.getString("oktext", getString(android.R.string.ok)));
        okButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (listener != null)
                    listener.onPrimaryAction();
                dismiss();
            }
        });

        Button cancelButton = (Button) rootView.findViewById(R.id.btn_cancel);
        if (bundle.getBoolean("oneOption")) {
            cancelButton.setVisibility(View.GONE);
        } else {
            // Unlike OK, the cancel button has no fallback text when "canceltext" is absent.
            cancelButton.setText(bundle.getString("canceltext"));
            cancelButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (listener != null)
                        listener.onSecondaryAction();
                    dismiss();
                }
            });
        }
        return rootView;
    }

    private void showText(TextView view, String text) {
        // Only null hides the view; an empty string leaves it visible and blank.
        if (text == null)
            view.setVisibility(View.GONE);
        else
            view.setText(text);
    }
}
