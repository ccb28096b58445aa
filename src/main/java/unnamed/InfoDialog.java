/*
 * Builds a help dialog whose content is fixed at creation by one of five factory methods, each
 * putting only the given, non-null or positive values into the argument bundle. onCreateView reads
 * that bundle and shows at most one media item, in this order of precedence: an image resource, an
 * image loaded from a URL, or a looping raw video. onResume plays the optional raw audio and
 * speaks the title and message when the voice mode is on. onPause stops speech, video and audio
 * and cancels any delayed speech, so each resume starts playback afresh.
 */
package unnamed;

import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.VideoView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.synetro.dragoneggs.R;

/**
 * Info dialog with text; supports audio, image, voice over and two actions (Yes/No)
 */

public class InfoDialog extends BaseHelpDialog {

    /**
     * Set only when a video resource was shown; the lifecycle methods skip all video work while it
     * is null.
     */
    VideoView videoView;
    /**
     * Holds the handler of the delayed speech so onPause can cancel a message still waiting to be
     * spoken; null when nothing is pending and after a pause.
     */
    Handler handler;
    /**
     * Player for the optional raw audio, created anew in every onResume and released and cleared
     * in onPause.
     */
    MediaPlayer player;

    /**
     * Info dialog with audio + voice over / image / message and one action
     */
    public static InfoDialog newAudioInstance(int resourceRaw, String mediaUrl, String message, String okText) {
        // Keys are only put for values that are given, so the containsKey checks later tell a
        // missing value apart; a resource id of zero or less counts as absent. The URL goes under
        // imageUrl, so it is displayed as an image.
        Bundle bundle = new Bundle();

        if (resourceRaw > 0) {
            bundle.putInt("audio", resourceRaw);
        }
        if (message != null) {
            bundle.putString("message", message);
        }
        if (okText != null) {
            bundle.putString("oktext", okText);
        }
        if (mediaUrl != null) {
            bundle.putString("imageUrl", mediaUrl);
        }
        // Marks the single-action variants; newConfirmInstance and newFullInstance never set this
        // key.
        bundle.putBoolean("oneOption", true);

        InfoDialog info = new InfoDialog();

        info.setArguments(bundle);
        return info;
    }

    /**
     * Info dialog with image + voice over + title / message and one action
     */
    public static InfoDialog newImageInstance(String title, int imageRes, String message, String okText) {
        // Stores a drawable under imageResource and no audio key, so onResume goes straight to
        // speaking the title and then the message.
        Bundle bundle = new Bundle();

        if (title != null) {
            bundle.putString("title", title);
        }
        if (message != null) {
            bundle.putString("message", message);
        }
        if (okText != null) {
            bundle.putString("oktext", okText);
        }
        if (imageRes > 0) {
            bundle.putInt("imageResource", imageRes);
        }
        bundle.putBoolean("oneOption", true);

        InfoDialog info = new InfoDialog();

        info.setArguments(bundle);
        return info;
    }

    /**
     * Info dialog with voice over + image + title / message and two actions
     */
    public static InfoDialog newConfirmInstance(String title, int imageRes, String message, String okText,
                                                String cancelText) {
        // Same keys as newImageInstance plus canceltext, without oneOption, so the dialog keeps
        // both actions. An imageRes of 0 leaves the image hidden.
        Bundle bundle = new Bundle();

        if (title != null) {
            bundle.putString("title", title);
        }
        if (message != null) {
            bundle.putString("message", message);
        }
        if (okText != null) {
            bundle.putString("oktext", okText);
        }
        if (cancelText != null) {
            bundle.putString("canceltext", cancelText);
        }
        if (imageRes > 0) {
            bundle.putInt("imageResource", imageRes);
        }

        InfoDialog info = new InfoDialog();

        info.setArguments(bundle);
        return info;
    }

    /**
     * Info dialog with audio + voice over + image / message and two actions
     */
    public static InfoDialog newFullInstance(String title, int resourceRaw, String mediaUrl, String message, String okText,
                                             String cancelText) {
        // Combines a title with audio and an image URL; once audio is present, only the message is
        // spoken, because the audio branch of onResume never reads the title.
        Bundle bundle = new Bundle();

        if (title != null) {
            bundle.putString("title", title);
        }
        if (resourceRaw > 0) {
            bundle.putInt("audio", resourceRaw);
        }
        if (message != null) {
            bundle.putString("message", message);
        }
        if (okText != null) {
            bundle.putString("oktext", okText);
        }
        if (cancelText != null) {
            bundle.putString("canceltext", cancelText);
        }
        if (mediaUrl != null) {
            bundle.putString("imageUrl", mediaUrl);
        }

        InfoDialog info = new InfoDialog();

        info.setArguments(bundle);
        return info;
    }

    /**
     * Info dialog with video + voice over + title / message and one action
     */
    public static InfoDialog newVideoInstance(String title, int videoRes, String message, String okText) {
        // The video is only played because no image key is stored, since onCreateView checks
        // videoResource last.
        Bundle bundle = new Bundle();

        if (title != null) {
            bundle.putString("title", title);
        }
        if (message != null) {
            bundle.putString("message", message);
        }
        if (okText != null) {
            bundle.putString("oktext", okText);
        }
        if (videoRes > 0) {
            bundle.putInt("videoResource", videoRes);
        }
        bundle.putBoolean("oneOption", true);

        InfoDialog info = new InfoDialog();

        info.setArguments(bundle);
        return info;
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = super.onCreateView(inflater, container, savedInstanceState);

        if (rootView == null) {
            return null;
        }
        Bundle bundle = getArguments();

        if (bundle != null) {
            // A stored resource id wins over a URL, and both win over a video.
            if (bundle.containsKey("imageResource") && bundle.getInt("imageResource") > 0) {
                rootView.findViewById(R.id.iv_item).setVisibility(View.VISIBLE);

                ((ImageView)rootView.findViewById(R.id.iv_item)).setImageResource(bundle.getInt("imageResource"));

            } else if (bundle.containsKey("imageUrl")) {
                rootView.findViewById(R.id.iv_item).setVisibility(View.VISIBLE);

                // Images are cached in memory and on disk and decoded at a power-of-two sample
                // size. egg_found stands in for an empty or failing URL, and progress_large shows
                // while loading. Resetting the view first keeps an old image from showing during
                // the load.
                DisplayImageOptions options = new DisplayImageOptions.Builder()
                        .cacheOnDisk(true)
                        .cacheInMemory(true)
                        .imageScaleType(ImageScaleType.IN_SAMPLE_POWER_OF_2)
                        .resetViewBeforeLoading(true)
                        .considerExifParams(true)
                        .showImageForEmptyUri(R.drawable.egg_found)
                        .showImageOnFail(R.drawable.egg_found)
                        .showImageOnLoading(R.drawable.progress_large)
                        .build();

                ImageLoader.getInstance().displayImage(bundle.getString("imageUrl"),
                        (ImageView) rootView.findViewById(R.id.iv_item), options);

            } else if (bundle.containsKey("videoResource") && bundle.getInt("videoResource") > 0) {
                videoView = (VideoView) rootView.findViewById(R.id.vv_item);

                videoView.setVisibility(View.VISIBLE);
                // A VideoView draws on its own surface; placing that surface on top keeps the
                // video from being hidden behind the dialog window.
                videoView.setZOrderOnTop(true);
                videoView.setVideoURI(Uri.parse("android.resource://" + getActivity().getPackageName()+ "/" +
                        bundle.getInt("videoResource")));
                // Looping can only be set on the MediaPlayer that VideoView creates while
                // preparing, so it is set in the prepared callback.
                videoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                    @Override
                    public void onPrepared(MediaPlayer mediaPlayer) {
                        mediaPlayer.setLooping(true);
                    }
                });
                videoView.start();
            }
        }

        return rootView;
    }

    @Override
    public void onPause() {
        super.onPause();
        SpeechHelper.stop();

        if (handler != null) {
            // Removing every pending callback drops a message still inside its 300 or 500 ms
            // delay.
            handler.removeCallbacksAndMessages(null);
            handler = null;
        }
        if (videoView != null) {
            videoView.stopPlayback();
        }
        // onResume creates a new player each time.
        if (player != null) {
            player.release();
            player = null;
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        // onPause stops the video; it is opened and started again here.
        if (videoView != null) {
            videoView.resume();
            videoView.start();
        }
        Bundle bundle = getArguments();

        if (bundle != null) {
            // Audio takes priority: with an audio id the title is never spoken, and the message
            // waits until the audio ends.
            if (bundle.containsKey("audio")) {
                int resourceRaw = bundle.getInt("audio");
                player = MediaPlayer.create(getActivity(), resourceRaw);

                // The voice mode is checked here and again when the audio ends, because it can
                // change while the audio plays.
                if (PreferenceHelper.getVoiceMode(getActivity()) == AppSettings.VoiceMode.TTS_ON &&
                        bundle.containsKey("message")) {
                    final String message = bundle.getString("message");

                    player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                        @Override
                        public void onCompletion(MediaPlayer mp) {
                            // Speech is only queued if the dialog is still resumed and text to
                            // speech is still on; the 300 ms delay puts a short gap after the
                            // audio.
                            if (isResumed() && PreferenceHelper.getVoiceMode(getActivity()) == AppSettings.VoiceMode.TTS_ON) {
                                handler = new Handler();
                                handler.postDelayed(new Runnable() {
                                    @Override
                                    public void run() {
                                        SpeechHelper.speak(message);
                                    }
                                }, 300);
                            }
                        }
                    });
                }
                player.start();
            } else if (PreferenceHelper.getVoiceMode(getActivity()) == AppSettings.VoiceMode.TTS_ON) {
                if (bundle.containsKey("title")) {
                    SpeechHelper.speak(bundle.getString("title"));

                    if (bundle.containsKey("message")) {
                        final String message = bundle.getString("message");

                        // The field is replaced so onPause holds the handler that owns this
                        // pending message.
                        handler = new Handler();
                        handler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                SpeechHelper.speak(message);
                            }
                        }, 500);
                    }
                } else if (bundle.containsKey("message")) {
                    SpeechHelper.speak(bundle.getString("message"));
                }
            }
        }
    }
}
