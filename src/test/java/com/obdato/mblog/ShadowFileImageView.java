package com.obdato.mblog;

import static org.robolectric.util.reflector.Reflector.reflector;

import android.content.ContentResolver;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.widget.ImageView;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowView;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

/**
 * Host gap: under Robolectric at SDK 35, ImageView.setImageURI with a file:// Uri fails inside ImageDecoder (no
 * decoder for a file descriptor). A phone decodes the file: so does this, from its path; other Uris go the
 * framework's way.
 */
@Implements(ImageView.class)
public class ShadowFileImageView extends ShadowView {
    @RealObject
    private ImageView image;

    @Implementation
    protected Drawable getDrawableFromUri(Uri uri) {
        if (ContentResolver.SCHEME_FILE.equals(uri.getScheme())) {
            return Drawable.createFromPath(uri.getPath());
        }
        return reflector(ImageViewReflector.class, image).getDrawableFromUri(uri);
    }

    @ForType(ImageView.class)
    interface ImageViewReflector {
        @Direct
        Drawable getDrawableFromUri(Uri uri);
    }
}
