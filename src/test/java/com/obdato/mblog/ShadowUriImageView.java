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

import java.io.IOException;
import java.io.InputStream;

/**
 * Host gap: at SDK 35 ImageView.setImageURI decodes a file or content URI with ImageDecoder from a file
 * descriptor, which Robolectric's legacy graphics cannot do (its decoder has no such nCreate, so the view throws a
 * NullPointerException). On a phone it decodes. Here such a URI is decoded from the resolver's stream, as
 * ImageView did before Android P; other URIs go the platform's way.
 */
@Implements(ImageView.class)
public class ShadowUriImageView extends ShadowView {
    @RealObject
    private ImageView view;

    @Implementation
    protected Drawable getDrawableFromUri(Uri uri) {
        if (!ContentResolver.SCHEME_FILE.equals(uri.getScheme()) && !ContentResolver.SCHEME_CONTENT.equals(uri.getScheme())) {
            return reflector(Platform.class, view).getDrawableFromUri(uri);
        }
        try (InputStream in = view.getContext().getContentResolver().openInputStream(uri)) {
            return Drawable.createFromStream(in, null);
        } catch (IOException e) {
            return null;
        }
    }

    @ForType(ImageView.class)
    interface Platform {
        @Direct
        Drawable getDrawableFromUri(Uri uri);
    }
}
