/*
 * Shows one Dragon's name, picture, health, food type and six attack and six protection values in
 * a dialog, and reads the same facts aloud when voice mode is on. The Dragon travels in the
 * fragment arguments from newInstance and is read back in onCreate. onCreateView then fills the
 * views from it and sets nutritionText, which speakDetails later reuses. Speech starts in onResume
 * and on each tap of the picture, and stops in onPause. Closing the dialog reaches onDismiss,
 * which notifies the optional DismissListener.
 */
package unnamed;

import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.synetro.dragoneggs.DragonEggsResources;
import com.synetro.dragoneggs.R;

public class DragonDetailDialog extends DialogFragment {

    /**
     * Optional callback used by onDismiss; it lives only in this field, not in the arguments, so
     * it is set through setDismissListener after newInstance.
     */
    DismissListener dismissListener;
    private Dragon dragon;
    /**
     * Label for the dragon's food type, written by the switch in onCreateView and read by
     * speakDetails, so speech relies on the view having been built first; onResume follows
     * onCreateView in the fragment lifecycle.
     */
    private String nutritionText;

    public DragonDetailDialog() {

    }

    /**
     * The Dragon must be Serializable; it is stored under the key "dragon", the same key onCreate
     * looks for.
     */
    public static DragonDetailDialog newInstance(Dragon dragon) {
        Bundle args = new Bundle();
        args.putSerializable("dragon", dragon);
        DragonDetailDialog fragment = new DragonDetailDialog();
        fragment.setArguments(args);

        return fragment;
    }

    /**
     * Returns this so the call can be chained onto newInstance before the dialog is shown.
     */
    public DragonDetailDialog setDismissListener(
            DismissListener dismissListener) {
        this.dismissListener = dismissListener;
        return this;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Retaining the instance keeps dragon, nutritionText and dismissListener in memory across
        // activity recreation such as a rotation.
        setRetainInstance(true);
        // With no arguments, no "dragon" key or a null value, the activity is sent back, and the
        // block below dismisses the fragment without showing a window.
        if (getArguments() != null && getArguments().containsKey("dragon")) {
            dragon = (Dragon) getArguments().getSerializable("dragon");
            if (dragon == null) getActivity().onBackPressed();
        } else {
            getActivity().onBackPressed();
        }
        if (dragon == null) {
            // Turning off dialog mode before dismissing means no dialog window is created for this
            // fragment.
            setShowsDialog(false);
            dismiss();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Matches the dismissed case from onCreate: no dragon, no view.
        if (dragon == null)
            return null;
        View view = inflater.inflate(R.layout.dragon_detail, null);

        ((TextView) view.findViewById(R.id.tv_name)).setText(dragon.getName());

        ImageView dragonImage = (ImageView) view.findViewById(R.id.iv_dragon);

        // Images are cached on disk and in memory and downsampled by powers of two. The egg
        // picture stands in when the icon address is empty or loading fails, and a progress
        // drawable shows while loading.
        DisplayImageOptions options = new DisplayImageOptions.Builder()
                .cacheOnDisk(true).cacheInMemory(true)
                .imageScaleType(ImageScaleType.IN_SAMPLE_POWER_OF_2).resetViewBeforeLoading(true).considerExifParams(true)
                .showImageForEmptyUri(R.drawable.egg_found).showImageOnFail(R.drawable.egg_found)
                .showImageOnLoading(R.drawable.progress_large).build();

        ImageLoader.getInstance().displayImage(dragon.getIcon(), dragonImage, options);

        // Tapping the picture repeats the spoken details, which speakDetails only does when
        // text-to-speech mode is on.
        dragonImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                speakDetails();
            }
        });

        ((TextView) view.findViewById(R.id.tv_health)).setText(String
                .format("%s - %d", DragonEggsResources.health, dragon.getHitPoints()));
        TextView nutrition = (TextView) view.findViewById(R.id.tv_nutrition);

        // Food types 1 to 5 map to labels; any other value leaves nutritionText as it was.
        switch (dragon.getFoodType()) {
            case 4:
                nutritionText = DragonEggsResources.birds;
                break;
            case 3:
                nutritionText = DragonEggsResources.fish;
                break;
            case 2:
                nutritionText = DragonEggsResources.fruits_vegetables;
                break;
            case 1:
                nutritionText = DragonEggsResources.herbs_greens;
                break;
            case 5:
                nutritionText = DragonEggsResources.meat;
                break;
        }

        // Same "label - value" layout as the other rows, e.g. a health row with 12 hit points
        // reads "label - 12", while the spoken form in speakDetails uses "label: value" instead.
        nutrition.setText(String.format("%s - %s", DragonEggsResources.nutrition, nutritionText));

        ((TextView) view.findViewById(R.id.tv_attack)).setText(DragonEggsResources.elements_of_attack);
        ((TextView) view.findViewById(R.id.tv_attack_1)).setText(String.format("%s - %d", DragonEggsResources.earth,  dragon.getEarthAttack()));
        ((TextView) view.findViewById(R.id.tv_attack_2)).setText(String.format("%s - %d", DragonEggsResources.water, dragon.getWaterAttack()));
        ((TextView) view.findViewById(R.id.tv_attack_3)).setText(String.format("%s - %d", DragonEggsResources.air, dragon.getAirAttack()));
        ((TextView) view.findViewById(R.id.tv_attack_4)).setText(String.format("%s - %d", DragonEggsResources.fire, dragon.getFireAttack()));
        ((TextView) view.findViewById(R.id.tv_attack_5)).setText(String.format("%s - %d", DragonEggsResources.acid, dragon.getAcidAttack()));
        ((TextView) view.findViewById(R.id.tv_attack_6)).setText(String.format("%s - %d", DragonEggsResources.radiation, dragon.getRadiationAttack()));

        ((TextView) view.findViewById(R.id.tv_protection)).setText(DragonEggsResources.protection_from_elements);
        ((TextView) view.findViewById(R.id.tv_protection_1)).setText(String.format("%s - %d", DragonEggsResources.earth,  dragon.getEarthProtection()));
        ((TextView) view.findViewById(R.id.tv_protection_2)).setText(String.format("%s - %d",  DragonEggsResources.water, dragon.getWaterProtection()));
        ((TextView) view.findViewById(R.id.tv_protection_3)).setText(String.format("%s - %d", DragonEggsResources.air, dragon.getAirProtection()));
        ((TextView) view.findViewById(R.id.tv_protection_4)).setText(String.format("%s - %d", DragonEggsResources.fire, dragon.getFireProtection()));
        ((TextView) view.findViewById(R.id.tv_protection_5)).setText(String.format("%s - %d",  DragonEggsResources.acid, dragon.getAcidProtection()));
        ((TextView) view.findViewById(R.id.tv_protection_6)).setText(String.format("%s - %d",  DragonEggsResources.radiation, dragon.getRadiationProtection()));

        ((TextView) view.findViewById(R.id.tv_description)).setText(dragon.getDescription());

        // OK only dismisses; the listener is told through onDismiss.
        view.findViewById(R.id.btn_ok).setOnClickListener(
                new View.OnClickListener() {

                    @Override
                    public void onClick(View view) {
                        dismiss();
                    }
                });
        return view;
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);
        // The listener is optional; without one, dismissal only closes the dialog.
        if (dismissListener != null)
            dismissListener.onDismissed();
    }

    /**
     * Callback for the host to react once this dialog has closed.
     */
    public interface DismissListener {
        void onDismissed();
    }

    @Override
    public void onPause() {
        super.onPause();
        // Stops any speech in progress so it does not continue while the dialog is hidden;
        // onResume starts it again from the beginning.
        SpeechHelper.stop();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Speaks the details each time the dialog becomes visible, including after returning from
        // the background.
        speakDetails();
    }

    /**
     * Builds one utterance of sentences separated by ". ": name, description, health, nutrition,
     * then the attack heading and six "element: value" entries, then the protection heading and
     * six more; 12 hit points, for example, become "label: 12. ". Does nothing without a dragon or
     * when voice mode is not TTS_ON.
     */
    private void speakDetails() {
        if(dragon != null && PreferenceHelper.getVoiceMode(getActivity()) == AppSettings.VoiceMode.TTS_ON)
        SpeechHelper.speak(dragon.getName()
                + ". "
                + dragon.getDescription()
                + ". "
                + String.format("%s: %d", DragonEggsResources.health, dragon.getHitPoints())
                +  ". "
                + String.format("%s: %s", DragonEggsResources.nutrition, nutritionText)
                +  ". "
                + DragonEggsResources.elements_of_attack + ". "
                + String.format("%s: %d", DragonEggsResources.earth, dragon.getEarthAttack())
                +  ". "
                + String.format("%s: %d",  DragonEggsResources.water, dragon.getWaterAttack())
                +  ". "
                + String.format("%s: %d",  DragonEggsResources.air, dragon.getAirAttack())
                +  ". "
                + String.format("%s: %d",  DragonEggsResources.fire, dragon.getFireAttack())
                +  ". "
                + String.format("%s: %d",  DragonEggsResources.acid, dragon.getAcidAttack())
                +  ". "
                + String.format("%s: %d",  DragonEggsResources.radiation, dragon.getRadiationAttack())
                +  ". "
                + DragonEggsResources.protection_from_elements + ". "
                + String.format("%s: %d",  DragonEggsResources.earth, dragon.getEarthProtection())
                +  ". "
                + String.format("%s: %d",  DragonEggsResources.water, dragon.getWaterProtection())
                +  ". "
                + String.format("%s: %d",  DragonEggsResources.air, dragon.getAirProtection())
                +  ". "
                + String.format("%s: %d",  DragonEggsResources.fire, dragon.getFireProtection())
                + ". "
                + String.format("%s: %d",  DragonEggsResources.acid, dragon.getAcidProtection())
                +  ". "
                + String.format("%s: %d",  DragonEggsResources.radiation, dragon.getRadiationProtection())
                +  ". ");
    }
}
