/*
 * Shows a pop-up card that offers one trip to the driver and gives them a limited time to accept
 * it. The Builder collects the config, root view, context and listener. The constructor then looks
 * up each child view once and paints it in the config colours. bindTrip fills the card for a trip
 * and starts its timed work: an accept timer, a fill animation on the accept button, optional
 * turbo animations, speech and a looping alert sound. All of this is keyed to currentTrip.
 * Accepting or calling reset stops that work, while a timeout is only reported to the listener.
 * All calls touch views, so they belong on the UI thread.
 */
package app.bubble;

import com.dormeto.R;

import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.PorterDuff;
import android.graphics.drawable.ClipDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.LayerDrawable;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.CountDownTimer;
import android.speech.tts.TextToSpeech;
import android.view.Gravity;
import android.view.HapticFeedbackConstants;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.dormeto.model.Trip;
import com.dormeto.model.config.PopupConfig;

import events.BubbleEventListener;

import bubble2.BubbleLogger;
import bubble2.ColorUtils;
import bubble2.RoundedImageLoader;
import bubble2.SoundDownloader;

import java.io.File;
import java.util.Locale;
import java.util.Objects;
import java.util.function.Consumer;

public class TripPopup {
    protected final PopupConfig config;
    protected final View rootView;
    protected final Context context;
    protected final BubbleEventListener listener;
    protected LinearLayout recordingLayout;
    protected LinearLayout riskLayout;
    protected TextView paymentText;
    protected TextView priceText;
    protected TextView originText;
    protected TextView destinationText;
    protected TextView originEstimateText;
    protected TextView destinationEstimateText;
    protected TextView descriptionText;
    protected ProgressBar progressBar;
    protected ImageView turboIcon;
    /**
     * The one player this card owns. stopSound nulls and releases it before a new one is created,
     * so at most one alert sound plays at a time.
     */
    protected MediaPlayer mediaPlayer;
    protected TextView ratingText;
    protected TextView tripTypeText;
    protected ImageView quantityIcon;
    protected TextView userNameText;
    protected TextView paymentLabel;
    protected TextView multiplierText;
    /**
     * Set by speakTripInfo and cleared by releaseSpeech. onSpeechInitialized checks it because the
     * engine reports back asynchronously.
     */
    private TextToSpeech textToSpeech;
    protected ImageView tripIcon;
    protected ImageView accentIcon;
    protected ImageView arrowIcon;
    protected TextView infoLabel;
    protected TextView bonusLabel;
    protected TextView kmMoneyText;
    protected TextView hourMoneyText;
    protected LinearLayout extraLayout;
    protected TextView bonusText;
    protected Button acceptButton;
    /**
     * One-shot timer whose finish reports a timeout. It is null when no timer is pending.
     */
    private CountDownTimer acceptTimer;
    protected ImageView userPhotoView;
    protected TextView waypointsText;
    protected LinearLayout footerLayout;
    protected LinearLayout priceContainer;
    protected LinearLayout bonusLayout;
    protected RelativeLayout rootLayout;
    /**
     * Animates the level of the accept button's layered background. It is cancelled on accept and
     * on reset.
     */
    private ObjectAnimator progressAnimator;
    private ObjectAnimator arrowAnimator;
    /**
     * The trip now on screen, or null after reset. The sound download callback compares against it
     * by identity to drop results that belong to an earlier trip.
     */
    protected Trip currentTrip;

    /**
     * Only the exact empty string hides the row; any other value is shown as given. The text is
     * also cleared when hidden, so a previous trip's bonus cannot linger in the view.
     */
    public void showBonus(Trip trip) {
        if (Objects.equals(trip.getBonus(), "")) {
            bonusLayout.setVisibility(View.GONE);
            bonusText.setText("");
        } else {
            bonusLayout.setVisibility(View.VISIBLE);
            bonusText.setText(trip.getBonus());
        }
    }

    /**
     * Prefixes the value with the hour label, so "12,50" is shown as "Hora R$ 12,50". The text is
     * not cleared when hidden; reset empties it through clearPriceFields.
     */
    public void showHourMoney(Trip trip) {
        if (Objects.equals(trip.getHourMoney(), "")) {
            hourMoneyText.setVisibility(View.GONE);
        } else {
            hourMoneyText.setVisibility(View.VISIBLE);
            hourMoneyText.setText("Hora R$ " + trip.getHourMoney());
        }
    }

    /**
     * Prefixes the value with the km label, so "1,80" is shown as "KM/R$ 1,80". The text is
     * cleared when hidden.
     */
    public void showKmMoney(Trip trip) {
        if (Objects.equals(trip.getKmMoney(), "")) {
            kmMoneyText.setVisibility(View.GONE);
            kmMoneyText.setText("");
        } else {
            kmMoneyText.setVisibility(View.VISIBLE);
            kmMoneyText.setText("KM/R$ " + trip.getKmMoney());
        }
    }

    /**
     * Fills the whole card for one trip and starts its timed behaviour. The button is re-enabled
     * before the countdown, so a card left in the accepting state by an earlier trip can be
     * accepted again. Each call replaces the click handlers, restarts the timer and button fill,
     * and restarts the sound. Binding the same trip twice therefore restarts its countdown.
     */
    public void bindTrip(Trip trip) {
        currentTrip = trip;
        setAcceptingState(false);
        // The method reference reads currentTrip when the tap happens, not the trip passed to this
        // call.
        acceptButton.setOnClickListener(this::onAcceptClicked);
        startCountdown();

        // This lambda captures the trip passed here, so the listener receives it even if
        // currentTrip changes later.
        tripIcon.setOnClickListener(view -> this.onCardClicked(trip, view));

        // Loads the rider photo with a corner radius of 25. The bundled user_photo drawable serves
        // as the placeholder, the error image and the fallback image.
        new RoundedImageLoader.Builder()
                .setImageView(userPhotoView)
                .setContext(context)
                .setUrl(config.getUrlUserPhoto(trip.getUserPhoto()))
                .setErrorRes(R.drawable.user_photo)
                .setPlaceholderRes(R.drawable.user_photo)
                .setFallbackRes(R.drawable.user_photo)
                .setCornerRadius(25)
                .build()
                .load();
        descriptionText.setText(trip.getTripDescription());
        userNameText.setText(trip.getUserName());
        ratingText.setText(trip.getUserRating());
        tripTypeText.setText(trip.getTripType());
        paymentText.setText(trip.getTripPayment());
        priceText.setText(trip.getTripPrice());
        originText.setText(trip.getOrigin());
        originEstimateText.setText(trip.getOriginEstimate());
        destinationText.setText(trip.getDestination());
        destinationEstimateText.setText(trip.getDestinationEstimate());

        // Builds the plural from the count: 1 gives "+1 parada" and 3 gives "+3 paradas". A count
        // of zero or less hides the line.
        if (trip.getTripWayPointsCount() > 0) {
            waypointsText.setVisibility(View.VISIBLE);
            int waypoints = trip.getTripWayPointsCount();
            waypointsText.setText("+" + waypoints + " parada" + (waypoints > 1 ? "s" : ""));
        } else {
            waypointsText.setVisibility(View.GONE);
        }

        // The multiplier is shown for any value other than the exact empty string.
        if (!Objects.equals(trip.getTripMultiplier(), "")) {
            multiplierText.setVisibility(View.VISIBLE);
            multiplierText.setText(trip.getTripMultiplier());
        } else {
            multiplierText.setVisibility(View.GONE);
        }

        showBonus(trip);

        showKmMoney(trip);

        showHourMoney(trip);

        // Must stay after showKmMoney and showHourMoney, because those set the price fields
        // VISIBLE. With the price enabled this method leaves their visibility as those set it.
        applyFieldVisibility(trip);

        // getHasAreaRisk receives the origin and destination views. The risk row is shown only
        // when it returns true.
        if (trip.getHasAreaRisk(originText, destinationText)) {
            riskLayout.setVisibility(View.VISIBLE);
        } else {
            riskLayout.setVisibility(View.GONE);
        }

        // Shows the recording alert, and speaks it, once getTimesShowAlertRecording reaches
        // quantityTripsCustomer. For example, 3 against 3 shows it and 2 against 3 hides it. The
        // spoken text comes from the layout's speech views, not from trip fields.
        if (trip.getTimesShowAlertRecording() >= trip.quantityTripsCustomer) {
            recordingLayout.setVisibility(View.VISIBLE);
            speakTripInfo();
        } else {
            recordingLayout.setVisibility(View.GONE);
        }

        // Turbo trips show the arrow and turbo icon and start their animations; other trips hide
        // both views.
        if (trip.isTurbo()) {
            arrowIcon.setVisibility(View.VISIBLE);
            turboIcon.setVisibility(View.VISIBLE);
            showTurboEffects();

        } else {
            arrowIcon.setVisibility(View.GONE);
            turboIcon.setVisibility(View.GONE);
        }

        // The button was enabled earlier in this method, which the download callback in
        // playTripSound relies on before it plays anything.
        playTripSound();
    }

    /**
     * With a configured sound URL, the file is downloaded and played. With a null or empty URL,
     * the bundled default sound loops at once.
     */
    private void playTripSound() {
        if (config.sound != null && !config.sound.isEmpty()) {
            // Captured so the callback can tell by identity whether the same trip is still shown.
            Trip trip = currentTrip;
            // A download that ends after this trip was accepted, hidden or replaced plays nothing.
            this.downloadSound((soundFile) -> {
                if (currentTrip == trip && acceptButton.isEnabled()) {
                    this.onSoundDownloaded(soundFile);
                }
            });
        } else {
            this.playLocalSound();
        }

    }

    /**
     * Nulls the player so repeated calls do nothing. The player is released even when stop()
     * throws, and exceptions are only logged, so teardown always continues.
     */
    public void stopSound() {
        try {
            if (this.mediaPlayer != null) {
                MediaPlayer player = this.mediaPlayer;
                this.mediaPlayer = null;
                try {
                    player.stop();
                } finally {
                    player.release();
                }
            }
        } catch (Exception e) {
            BubbleLogger.logError("error in stop sound", e);
        }

    }

    /**
     * Empties only the km and hour texts. Their visibility is set again by the next bind.
     */
    public void clearPriceFields() {
        kmMoneyText.setText("");
        hourMoneyText.setText("");
        BubbleLogger.logDebug("clean data box price");
    }

    /**
     * Prepares the card for the next trip. currentTrip is cleared first, so pending sound
     * callbacks and matchesTripReference ignore the old trip. Re-enabling the button restores its
     * label and hides the spinner. The plain background colour replaces the layered progress
     * drawable set during binding.
     */
    public void reset() {
        currentTrip = null;
        cancelAnimations();
        setAcceptingState(false);
        releaseSpeech();
        acceptButton.setBackgroundColor(ColorUtils.brighten(config.getPrimaryColor()));
        clearPriceFields();
        refreshTextColors();
    }

    /**
     * Looks the origin and destination views up again and reapplies the configured text colour.
     * This undoes any colour change made to them since binding.
     */
    public void refreshTextColors() {
        originText = rootView.findViewById(R.id.originText);
        originText.setTextColor(config.getTextColor());
        destinationText = rootView.findViewById(R.id.destinationText);
        destinationText.setTextColor(config.getTextColor());
    }

    /**
     * Returns false when no trip is bound. Otherwise it does an exact, case-sensitive comparison
     * on tripReference, so a null argument with a bound trip throws NullPointerException.
     */
    public boolean matchesTripReference(String tripReference) {
        BubbleLogger.logDebug("Removendo corrida do tripReference: " + tripReference);
        BubbleLogger.logDebug("Trip para comparacao: " + (currentTrip != null ? currentTrip.tripReference : "null"));
        if (currentTrip == null) return false;
        return tripReference.equals(currentTrip.tripReference);
    }

    /**
     * Reads the four builder values through the static accessors and binds the views at once. The
     * view must therefore already hold the layout, and config and context must be set before
     * build().
     */
    private TripPopup(Builder builder) {
        this.config = Builder.getConfig(builder);
        this.rootView = Builder.getView(builder);
        this.context = Builder.getContext(builder);
        this.listener = Builder.getListener(builder);
        this.bindViews();
    }

    /**
     * Looks up each child view once and applies the config colours. Apart from the origin and
     * destination colours restored by reset, these colours are not applied again on later binds.
     */
    private void bindViews() {
        rootLayout = rootView.findViewById(R.id.rootLayout);
        GradientDrawable bg = new GradientDrawable();
        bg.setColor(config.getBackgroundColor());

        // Converts the corner size by screen density; for example, at density 2.0 each top corner
        // gets a 32 px radius.
        float radius = dpToPx(16);

        // only the top corners are rounded
        bg.setCornerRadii(new float[]{
                radius, radius,
                radius, radius,
                0, 0,
                0, 0
        });

        rootLayout.setBackground(bg);
        tripIcon = rootView.findViewById(R.id.tripIcon);
        tripIcon.setColorFilter(config.getPrimaryColor());
        arrowIcon = rootView.findViewById(R.id.arrowIcon);
        arrowIcon.setColorFilter(config.getPrimaryColor());
        descriptionText = rootView.findViewById(R.id.descriptionText);
        descriptionText.setTextColor(config.getPrimaryColor());
        waypointsText = rootView.findViewById(R.id.waypointsText);
        userPhotoView = rootView.findViewById(R.id.userPhotoView);
        userNameText = rootView.findViewById(R.id.userNameText);
        userNameText.setTextColor(config.getTextColor());
        ratingText = rootView.findViewById(R.id.ratingText);
        ratingText.setTextColor(config.getTextColor());
        quantityIcon = rootView.findViewById(R.id.quantityIcon);
        quantityIcon.setColorFilter(config.getPrimaryColor());
        infoLabel = rootView.findViewById(R.id.infoLabel);
        infoLabel.setTextColor(config.getTextColor());
        tripTypeText = rootView.findViewById(R.id.tripTypeText);
        tripTypeText.setTextColor(config.getTextColor());
        paymentLabel = rootView.findViewById(R.id.paymentLabel);
        paymentLabel.setTextColor(config.getTextColor());
        paymentText = rootView.findViewById(R.id.paymentText);
        paymentText.setTextColor(config.getTextColor());
        priceText = rootView.findViewById(R.id.priceText);
        priceText.setTextColor(config.getButtonTextColor());
        priceText.setBackgroundColor(config.getPrimaryColor());
        originText = rootView.findViewById(R.id.originText);
        originText.setTextColor(config.getTextColor());
        originEstimateText = rootView.findViewById(R.id.originEstimateText);
        originEstimateText.setTextColor(config.getTextColor());
        destinationText = rootView.findViewById(R.id.destinationText);
        destinationText.setTextColor(config.getTextColor());
        destinationEstimateText = rootView.findViewById(R.id.destinationEstimateText);
        destinationEstimateText.setTextColor(config.getTextColor());
        acceptButton = rootView.findViewById(R.id.acceptButton);
        // Sets a brighter shade of the primary colour for the idle button. startButtonProgress
        // replaces this background on each bind.
        acceptButton.setBackgroundColor(ColorUtils.brighten(this.config.getPrimaryColor()));
        acceptButton.setTextColor(config.getButtonTextColor());
        progressBar = rootView.findViewById(R.id.progressBar);
        // Tints the spinner shown while accepting with the button text colour, so it stands out
        // against the button.
        progressBar.getIndeterminateDrawable().setColorFilter(config.getButtonTextColor(), PorterDuff.Mode.SRC_IN);
        accentIcon = rootView.findViewById(R.id.accentIcon);
        accentIcon.setColorFilter(config.getPrimaryColor());
        priceContainer = rootView.findViewById(R.id.priceContainer);
        priceContainer.setBackgroundColor(config.getPrimaryColor());
        extraLayout = rootView.findViewById(R.id.extraLayout);
        turboIcon = rootView.findViewById(R.id.turboIcon);
        turboIcon.setColorFilter(config.getPrimaryColor());
        riskLayout = rootView.findViewById(R.id.riskLayout);
        recordingLayout = rootView.findViewById(R.id.recordingLayout);
        multiplierText = rootView.findViewById(R.id.multiplierText);
        multiplierText.setTextColor(config.getButtonTextColor());
        kmMoneyText = rootView.findViewById(R.id.kmMoneyText);
        kmMoneyText.setTextColor(config.getButtonTextColor());
        hourMoneyText = rootView.findViewById(R.id.hourMoneyText);
        hourMoneyText.setTextColor(config.getButtonTextColor());
        bonusLayout = rootView.findViewById(R.id.bonusLayout);
        bonusLabel = rootView.findViewById(R.id.bonusLabel);
        bonusLabel.setTextColor(config.getTextColor());
        bonusText = rootView.findViewById(R.id.bonusText);
        bonusText.setTextColor(config.getPrimaryColor());
        footerLayout = rootView.findViewById(R.id.footerLayout);
        footerLayout.setBackgroundColor(config.getPrimaryColor());

        // Sizes the bottom spacer to the system navigation bar height and fills it with the card
        // background, so the card content sits above that bar.
        View spacer = rootView.findViewById(R.id.navigationBarSpacer);

        ViewGroup.LayoutParams params = spacer.getLayoutParams();
        params.height = getNavigationBarHeight();
        spacer.setLayoutParams(params);
        spacer.setBackgroundColor(config.getBackgroundColor());
    }

    /**
     * Each setter stores its value and returns the builder for chaining. Nothing is validated, so
     * a missing value only fails once the constructor or a later call uses it.
     */
    public static final class Builder {
        private PopupConfig config;
        private View view;
        private Context context;
        private BubbleEventListener listener;

        /**
         * These static accessors let the private TripPopup constructor read the builder's private
         * fields.
         */
        static Context getContext(Builder builder) {
            return builder.context;
        }

        static BubbleEventListener getListener(Builder builder) {
            return builder.listener;
        }

        static PopupConfig getConfig(Builder builder) {
            return builder.config;
        }

        static View getView(Builder builder) {
            return builder.view;
        }

        /**
         * Each call creates a new popup that binds to the same view.
         */
        public TripPopup build() {
            return new TripPopup(this);
        }

        public Builder setContext(Context context) {
            this.context = context;
            return this;
        }

        public Builder setListener(BubbleEventListener listener) {
            this.listener = listener;
            return this;
        }

        public Builder setConfig(PopupConfig config) {
            this.config = config;
            return this;
        }

        public Builder setView(View view) {
            this.view = view;
            return this;
        }
    }

    /**
     * Stops any current player, then loops the bundled default sound. MediaPlayer.create returns
     * null when it cannot prepare the resource; in that case nothing plays and mediaPlayer stays
     * null. Exceptions are only logged.
     */
    private void playLocalSound() {
        try {
            this.stopSound();
            this.mediaPlayer = MediaPlayer.create(this.context.getApplicationContext(), R.raw.default_sound);
           if (this.mediaPlayer != null) {
               this.mediaPlayer.setLooping(true);
               this.mediaPlayer.start();
           }

        } catch (Exception e) {
            BubbleLogger.logError("Erro no fallback local", e);
        }
    }

    /**
     * Passes the downloader's result to the consumer as a File. The consumer may run after the
     * card has moved on, which the check in playTripSound handles.
     */
    private void downloadSound(Consumer<File> soundFileConsumer) {
        SoundDownloader downloader = new SoundDownloader(this.context);
        downloader.download(this.config.sound, (soundFile) -> soundFileConsumer.accept((File) soundFile));
    }

    /**
     * Applies each enable flag to its views. The payment label and text switch together, as do the
     * rating text and quantity icon under enableQuanityClientTrip. enableEstimativeDriverClient
     * controls the origin estimate, and enableDistanceDriverClient the destination estimate.
     * Turning the price off also hides the km and hour texts, overriding showKmMoney and
     * showHourMoney.
     */
    private void applyFieldVisibility(Trip trip) {
        if (!trip.enablePrice) {
            priceText.setVisibility(View.GONE);
            kmMoneyText.setVisibility(View.GONE);
            hourMoneyText.setVisibility(View.GONE);
        } else {
            priceText.setVisibility(View.VISIBLE);
        }

        if (!trip.enablePayment) {
            paymentLabel.setVisibility(View.GONE);
            paymentText.setVisibility(View.GONE);
        } else {
            paymentLabel.setVisibility(View.VISIBLE);
            paymentText.setVisibility(View.VISIBLE);
        }

        if (!trip.enableOrigin) {
            originText.setVisibility(View.GONE);
        } else {
            originText.setVisibility(View.VISIBLE);
        }

        if (!trip.enableDestination) {
            destinationText.setVisibility(View.GONE);
        } else {
            destinationText.setVisibility(View.VISIBLE);
        }

        if (!trip.enableEstimativeDriverClient) {
            originEstimateText.setVisibility(View.GONE);
        } else {
            originEstimateText.setVisibility(View.VISIBLE);
        }

        if (!trip.enableDistanceDriverClient) {
            destinationEstimateText.setVisibility(View.GONE);
        } else {
            destinationEstimateText.setVisibility(View.VISIBLE);
        }

        if (!trip.enableQuanityClientTrip) {
            ratingText.setVisibility(View.GONE);
            quantityIcon.setVisibility(View.GONE);
        } else {
            ratingText.setVisibility(View.VISIBLE);
            quantityIcon.setVisibility(View.VISIBLE);
        }
    }

    /**
     * A null file means the download produced nothing, so the default sound plays instead.
     */
    private void onSoundDownloaded(File soundFile) {
        if (soundFile != null) {
            this.playDownloadedSound(soundFile);
        } else {
            this.playLocalSound();
        }

    }

    /**
     * Switches to the accepting state first, which cancels the timer so no timeout is reported for
     * this trip afterwards. Then it reports currentTrip. The disabled button ignores further taps
     * until the next bind or reset.
     */
    private void onAcceptClicked(View view) {
        this.setAcceptingState(true);
        this.listener.onAcceptTrip(this.currentTrip);
    }

    /**
     * true stops the timer, the button fill, the sound and the speech, then shows a spinner in
     * place of the label. false only restores the enabled "ACEITAR" button and hides the spinner;
     * it restarts nothing.
     */
    private void setAcceptingState(boolean isAccepting) {
        if (isAccepting) {
            this.cancelAnimations();
            this.stopSound();
            this.releaseSpeech();
            this.acceptButton.setEnabled(false);
            this.acceptButton.setText("");
            this.progressBar.setVisibility(View.VISIBLE);
        } else {
            this.acceptButton.setEnabled(true);
            this.acceptButton.setText("ACEITAR");
            this.progressBar.setVisibility(View.GONE);
        }

    }

    /**
     * The button fill and the timer use the same limit, so the fill ends as the timeout fires. For
     * example, "45" gives 45000 ms to each.
     */
    private void startCountdown() {
        int timeLimit = this.getTimeLimitMillis();
        this.startButtonProgress(timeLimit);
        this.startTimer(timeLimit, this.currentTrip);
    }

    /**
     * Gives haptic feedback and a short press effect: the view shrinks to 75% and grows back, 80
     * ms each way. The listener is notified at once, without waiting for the animation.
     */
    private void onCardClicked(Trip trip, View view) {
        view.performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY);
        view.animate().scaleX(0.75F).scaleY(0.75F).setDuration(80L).withEndAction(() -> {
            view.animate().scaleX(1.0F).scaleY(1.0F).setDuration(80L).start();
        }).start();
        this.listener.onTripIconClicked(trip);
    }

    /**
     * Stacks a muted copy of the primary colour, wrapped in a ClipDrawable, over a primary-colour
     * base. Both layers have 10 dp corners. The animator moves a drawable's level from 0 to 10000,
     * the full range a ClipDrawable uses, over the same duration as the accept timer.
     */
    private void startButtonProgress(int durationMillis) {
        int brightColor = this.config.getPrimaryColor();
        int darkColor = ColorUtils.toMutedColor(brightColor);
        GradientDrawable bright = new GradientDrawable();
        bright.setShape(GradientDrawable.RECTANGLE);
        bright.setColor(brightColor);
        bright.setCornerRadius(this.dpToPx(10));
        GradientDrawable dark = new GradientDrawable();
        dark.setShape(GradientDrawable.RECTANGLE);
        dark.setColor(darkColor);
        dark.setCornerRadius(this.dpToPx(10));
        // the clipped layer fills the button from left to right as the level grows
        Drawable[] layers = new Drawable[]{bright, new ClipDrawable(dark, Gravity.LEFT, ClipDrawable.HORIZONTAL)};
        LayerDrawable layered = new LayerDrawable(layers);
        this.acceptButton.setBackground(layered);
        this.progressAnimator = ObjectAnimator.ofInt(layered.findDrawableByLayerId(layered.getId(1)), "level", new int[]{0, 10000});
        this.progressAnimator.setDuration(durationMillis);
        this.progressAnimator.start();
    }

    /**
     * Joins the layout's speechTitle and speechBody texts with ". ", reading a missing view as an
     * empty string. The text is spoken once the engine is ready. Any engine from an earlier call
     * is shut down first, so only one exists at a time.
     */
    private void speakTripInfo() {
        TextView title = this.rootView.findViewById(R.id.speechTitle);
        TextView body = this.rootView.findViewById(R.id.speechBody);
        String fullText = ((title != null ? title.getText().toString() : "") + ". " + (body != null ? body.getText().toString() : "")).trim();
        if (!fullText.isEmpty()) {
            this.releaseSpeech();
            this.textToSpeech = new TextToSpeech(this.context, (status) -> {
                this.onSpeechInitialized(fullText, status);
            });
        }
    }

    /**
     * Runs when the engine finishes starting. Any status other than SUCCESS skips speaking.
     */
    private void onSpeechInitialized(String text, int status) {
        // The null check covers releaseSpeech running before the engine finished initialising.
        if (this.textToSpeech != null && status == TextToSpeech.SUCCESS) {
            this.textToSpeech.setLanguage(new Locale("pt", "BR"));
            // Flushes anything already queued before speaking this text.
            this.textToSpeech.speak(text, TextToSpeech.QUEUE_FLUSH, null, "alert");
        }
    }

    /**
     * Starts the turbo icon at 25% opacity and plays the blink and fade resources together.
     * AnimationSet(true) makes both animations share one interpolator.
     */
    private void startFadeAnimation() {
        this.turboIcon.setAlpha(0.25F);
        Animation blink = AnimationUtils.loadAnimation(this.context, R.anim.blink);
        Animation fade = AnimationUtils.loadAnimation(this.context, R.anim.fade);
        AnimationSet set = new AnimationSet(true);
        set.addAnimation(blink);
        set.addAnimation(fade);
        this.turboIcon.startAnimation(set);
    }

    /**
     * Falls back to 30 seconds when the trip gives no value or a value that is not numeric. For
     * example, "20" gives 20000, "" gives 30000, and "abc" is logged and gives 30000. currentTrip
     * must be set before this is called.
     */
    private int getTimeLimitMillis() {
        int seconds = 30;

        try {
            String raw = this.currentTrip.timeLimitToAccept;
            if (raw != null && !raw.isEmpty()) {
                seconds = Integer.parseInt(this.currentTrip.timeLimitToAccept);
            }
        } catch (NumberFormatException e) {
            BubbleLogger.logDebug("Invalid timeLimitToAccept: " + this.currentTrip.timeLimitToAccept);
        }

        return seconds * 1000;
    }

    private float dpToPx(float dp) {
        float scale = this.context.getResources().getDisplayMetrics().density;
        return dp * scale;
    }

    /**
     * Looks up the platform's navigation bar dimension by name. If the resource is not found it
     * returns 0, and the spacer collapses.
     */
    private int getNavigationBarHeight() {
        Resources resources = this.context.getResources();
        int resourceId = resources.getIdentifier("navigation_bar_height", "dimen", "android");
        return resourceId > 0 ? resources.getDimensionPixelSize(resourceId) : 0;
    }

    /**
     * Prepares the file synchronously on the calling thread and loops it on the music stream. A
     * failure during setup falls back to the default sound; errors during playback go through
     * onSoundError.
     */
    private void playDownloadedSound(File soundFile) {
        try {
            this.stopSound();
            this.mediaPlayer = new MediaPlayer();
            this.mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
            this.mediaPlayer.setLooping(true);
            this.mediaPlayer.setOnErrorListener((mp, what, extra) -> {
                return this.onSoundError(mp, what, extra);
            });
            this.mediaPlayer.setDataSource(soundFile.getAbsolutePath());
            this.mediaPlayer.prepare();
            this.mediaPlayer.start();
        } catch (Exception e) {
            BubbleLogger.logError("Erro ao iniciar player com arquivo baixado", e);
            this.playLocalSound();
        }

    }

    /**
     * Swaps the failed player for the default sound. Returning true tells MediaPlayer the error
     * was handled, so its completion listener is not called.
     */
    private boolean onSoundError(MediaPlayer mp, int what, int extra) {
        BubbleLogger.logDebug("Erro ao tocar som baixado: " + what + " / " + extra);
        this.stopSound();
        this.playLocalSound();
        return true;
    }

    /**
     * Nulling the field after cancelling makes repeated calls harmless.
     */
    private void cancelTimer() {
        if (this.acceptTimer != null) {
            this.acceptTimer.cancel();
            this.acceptTimer = null;
        }

    }

    /**
     * Stops the accept timer and the button fill animation. The progress animator reference is
     * kept, and bind replaces it.
     */
    private void cancelAnimations() {
        this.cancelTimer();
        if (this.progressAnimator != null) {
            this.progressAnimator.cancel();
        }

    }

    private void showTurboEffects() {
        this.startFadeAnimation();
        this.animateArrow();
    }

    private void animateArrow() {
        // The arrow bobs 20 px down and back, one second each way, without end. The previous
        // bind's animator is cancelled first.
        if (this.arrowAnimator != null) {
            this.arrowAnimator.cancel();
        }
        ObjectAnimator bob = ObjectAnimator.ofFloat(this.arrowIcon, "translationY", new float[]{0.0F, 20.0F});
        bob.setRepeatCount(ValueAnimator.INFINITE);
        bob.setRepeatMode(ValueAnimator.REVERSE);
        bob.setDuration(1000L);
        bob.start();
        this.arrowAnimator = bob;
    }

    /**
     * The interval equals the total time, so onTick has no work to do and only onFinish matters.
     * onFinish reports the trip passed in, not currentTrip at the time it fires. Any earlier timer
     * is cancelled first, so only one timeout is pending.
     */
    private void startTimer(int millis, Trip trip) {
        this.cancelTimer();
        this.acceptTimer = new CountDownTimer(millis, millis) {
            public void onTick(long millisUntilFinished) {
            }

            public void onFinish() {
                listener.onTripTimeout(trip);
            }
        };
        this.acceptTimer.start();
    }

    /**
     * Stops any speech and shuts the engine down. Nulling the field lets onSpeechInitialized
     * detect a released engine and makes repeated calls harmless.
     */
    private void releaseSpeech() {
        if (this.textToSpeech != null) {
            this.textToSpeech.stop();
            this.textToSpeech.shutdown();
            this.textToSpeech = null;
        }

    }
}
