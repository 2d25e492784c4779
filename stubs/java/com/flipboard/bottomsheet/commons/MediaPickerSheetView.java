/*
 * Builds a vertical row of two buttons, "Photo" and "Video", each running the listener it was
 * given.
 */
package com.flipboard.bottomsheet.commons;

import android.content.Context;
import android.net.Uri;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;

/**
 * Stand-in for the media picker sheet of a Flipboard bottomsheet-commons fork (not served by any
 * registry): a photo button and a video button.
 */
public class MediaPickerSheetView extends LinearLayout {

    public interface ImageProvider {
        void onProvideImage(ImageView imageView, Uri imageUri, int size);
    }

    MediaPickerSheetView(Context context) {
        super(context);
    }

    public static class Builder {
        private final MediaPickerSheetView view;

        public Builder(Context context) {
            view = new MediaPickerSheetView(context);
        }

        /**
         * The provider is ignored in this stub, unlike Flipboard's picker, which uses it to load
         * image thumbnails.
         */
        public Builder setImageProvider(ImageProvider provider) {
            return this;
        }

        public Builder setPhotoCameraOnClickListener(OnClickListener listener) {
            return add("Photo", listener);
        }

        public Builder setVideoCameraOnClickListener(OnClickListener listener) {
            return add("Video", listener);
        }

        private Builder add(String text, OnClickListener listener) {
            Button button = new Button(view.getContext());
            button.setText(text);
            button.setOnClickListener(listener);
            view.addView(button);
            return this;
        }

        public MediaPickerSheetView create() {
            return view;
        }
    }
}
