/*
 * Loads an image into an ImageView with Picasso and rounds its corners. The image comes from a
 * URL, or from a fallback resource when the URL is null. A Builder collects the settings, and
 * build copies them into a loader. load moves the work to the UI thread, where the request is
 * resized or fitted, center-cropped, rounded by RoundTransformation, and given an error image and
 * an optional placeholder. One Picasso instance serves every loader; it is built on first use from
 * the application context and logs failed loads through BubbleLogger.
 */
package bubble2;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.widget.ImageView;

import com.facebook.react.bridge.UiThreadUtil;

import com.squareup.picasso.Picasso;
import com.squareup.picasso.RequestCreator;
import com.squareup.picasso.Transformation;

public class RoundedImageLoader {
    /**
     * Built lazily by getPicasso. In this code it is only reached from loadInto, which load runs
     * on the UI thread.
     */
    private static Picasso picasso;

    private Context context;
    private ImageView imageView;
    private String url;
    private int errorRes;
    private int placeholderRes;
    private int cornerRadius;
    private int resizeSize;
    private int fallbackRes;

    /**
     * A null url switches to fallbackRes, which stays 0 if setFallbackRes was never called.
     */
    private RequestCreator createRequest(Picasso picassoInstance) {
        return (url != null)
                ? picassoInstance.load(url)
                : picassoInstance.load(fallbackRes);
    }

    /**
     * A positive resizeSize gives a square target, for example 96 gives 96x96; zero or a negative
     * value uses fit(), which sizes to the ImageView's laid-out bounds. Either branch sets a
     * target size, which the centerCrop in loadInto needs.
     */
    private RequestCreator applyResize(RequestCreator requestCreator) {
        return (resizeSize > 0)
                ? requestCreator.resize(resizeSize, resizeSize)
                : requestCreator.fit();
    }

    private static Picasso getPicasso(Context context) {
        if (picasso == null) {
            // The application context is used so that the shared static instance does not keep an
            // activity alive.
            Picasso.Builder builder = new Picasso.Builder(context.getApplicationContext());

            // Runs for every failed load, but BubbleLogger writes only when isDebug is true.
            builder.listener(((picassoInstance, uri, ex) ->
                            BubbleLogger.logError("Erro ao carregar imagem", ex)
                    )
            );

            picasso = builder.build();
        }
        return picasso;

    }

    private void loadInto() {
        Picasso picasso = getPicasso(this.context);
        RequestCreator requestCreator = createRequest(picasso);
        requestCreator = applyResize(requestCreator);

        // The steps run in this order: crop to the target size, round the corners, then set the
        // error image used when loading fails.
        RequestCreator transformCreator = requestCreator
                .centerCrop()
                .transform(new RoundTransformation(this.cornerRadius))
                .error(errorRes);

        // Verifica se há placeholder antes de aplicar
        final RequestCreator finalRequest = (placeholderRes != 0)
                ? transformCreator.placeholder(placeholderRes)
                : transformCreator;

        // into starts the load and ties it to the view, with a later call for the same view taking
        // over from this one.
        finalRequest.into(imageView);
    }

    public void load() {
        // Picasso's into must be called on the main thread, so load can be called from any thread,
        // such as a React bridge thread.
        UiThreadUtil.runOnUiThread(() -> {
            loadInto();
        });
    }

    /**
     * Copies every Builder field through the Builder's static accessors; an int that was never set
     * stays 0, and a reference that was never set stays null.
     */
    private RoundedImageLoader(Builder builder) {
        this.context = Builder.getContext(builder);
        this.imageView = Builder.getImageView(builder);
        this.url = Builder.getUrl(builder);
        this.errorRes = Builder.getErrorRes(builder);
        this.placeholderRes = Builder.getPlaceholderRes(builder);
        this.cornerRadius = Builder.getCornerRadius(builder);
        this.fallbackRes = Builder.getFallbackRes(builder);
        this.resizeSize = Builder.getResizeSize(builder);
    }


    /**
     * Every setter returns this for chaining, and no value is checked. Each build call creates a
     * new loader from the current settings.
     */
    public static final class Builder {
        private Context context;
        private ImageView imageView;
        private String url;
        private int errorRes;
        private int placeholderRes;
        private int cornerRadius;
        private int resizeSize;
        private int fallbackRes;

        static int getFallbackRes(Builder builder) {
            return builder.fallbackRes;
        }

        static Context getContext(Builder builder) { return builder.context; }

        static int getErrorRes(Builder builder) { return builder.errorRes; }

        static ImageView getImageView(Builder builder) { return builder.imageView; }

        static int getPlaceholderRes(Builder builder) { return builder.placeholderRes; }

        static int getCornerRadius(Builder builder) { return builder.cornerRadius; }

        static int getResizeSize(Builder builder) { return builder.resizeSize; }

        static String getUrl(Builder builder) { return builder.url; }


        public Builder setFallbackRes(int fallbackRes) {
            this.fallbackRes = fallbackRes;
            return this;
        }

        public RoundedImageLoader build() {
            return new RoundedImageLoader(this);
        }

        public Builder setCornerRadius(int cornerRadius) {
            this.cornerRadius = cornerRadius;
            return this;
        }

        public Builder setContext(Context context) {
            this.context = context;
            return this;
        }

        public Builder setErrorRes(int errorRes) {
            this.errorRes = errorRes;
            return this;
        }

        public Builder setImageView(ImageView imageView) {
            this.imageView = imageView;
            return this;
        }

        public Builder setPlaceholderRes(int placeholderRes) {
            this.placeholderRes = placeholderRes;
            return this;
        }

        public Builder setUrl(String url) {
            this.url = url;
            return this;
        }

        public Builder setResizeSize(int resizeSize) {
            this.resizeSize = resizeSize;
            return this;
        }
    }

    /**
     * Cuts a bitmap to a rounded rectangle whose corner radius is in pixels of the bitmap.
     */
    private class RoundTransformation implements Transformation {
        private final int radius;

        public RoundTransformation(int radius) {
            this.radius = radius;
        }

        @Override
        public Bitmap transform(Bitmap source) {
            // A radius of 0 returns the source untouched, with no copy and no recycle.
            if (radius == 0) return source;

            int width = source.getWidth();
            int height = source.getHeight();

            // ARGB_8888 keeps an alpha channel, so the area outside the rounded corners can stay
            // transparent.
            Bitmap output = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(output);

            Paint paint = new Paint();
            paint.setAntiAlias(true);
            paint.setColor(Color.BLACK); // cor base, qualquer cor opaca serve

            Rect rect = new Rect(0, 0, width, height);
            RectF rectF = new RectF(rect);

            // Clears the new bitmap to fully transparent before the rounded mask is drawn.
            canvas.drawARGB(0, 0, 0, 0);
            canvas.drawRoundRect(rectF, radius, radius, paint);

            // SRC_IN keeps source pixels only where the rounded rectangle was drawn, so the image
            // takes the mask's shape and the corners stay clear.
            paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
            canvas.drawBitmap(source, rect, rect, paint);

            // Picasso requires a transformation that returns a new bitmap to recycle the source.
            if (source != output) {
                source.recycle();
            }

            return output;
        }

        @Override
        public String key() {
            // The radius is part of the cache key, so one URL rounded two ways is cached twice.
            return "round" + radius;
        }
    }
}
