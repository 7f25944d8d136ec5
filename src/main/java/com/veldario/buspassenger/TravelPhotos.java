/*
 * Turns a picked image into a size-bounded JPEG payload and decodes such payloads back into
 * bitmaps. prepare buffers the content URI, decodes a subsampled bitmap and applies its EXIF
 * orientation. It then scales the image to at most 1600 pixels on the longest edge over white and
 * lowers JPEG quality until the file fits 360,000 bytes, returning mimeType and Base64 data.
 * thumbnail and bitmap decode that shape at two edge limits and return null on failure, while
 * payload copies just those two fields from each photo.
 */
package com.veldario.buspassenger;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.media.ExifInterface;
import android.net.Uri;
import android.util.Base64;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

import org.json.JSONArray;
import org.json.JSONObject;

final class TravelPhotos {
    static JSONObject prepare(Context context, Uri uri) throws Exception {
        byte[] source;
        // The whole source is buffered because the bytes are decoded twice and read again for
        // EXIF.
        try (InputStream input = context.getContentResolver().openInputStream(uri);
             ByteArrayOutputStream sourceBuffer = new ByteArrayOutputStream()) {
            if (input == null) throw new IOException();
            byte[] block = new byte[16_384];
            int read;
            while ((read = input.read(block)) != -1) {
                // Checked before writing, so anything over 20,000,000 bytes fails with IOException
                // rather than being truncated.
                if (sourceBuffer.size() + read > 20_000_000) throw new IOException();
                sourceBuffer.write(block, 0, read);
            }
            source = sourceBuffer.toByteArray();
        }
        BitmapFactory.Options bounds = new BitmapFactory.Options();
        bounds.inJustDecodeBounds = true;
        BitmapFactory.decodeByteArray(source, 0, source.length, bounds);
        // Undecodable bytes leave non-positive bounds, and images over 60,000,000 pixels are
        // refused; the long cast keeps the product from overflowing int.
        if (bounds.outWidth <= 0 || bounds.outHeight <= 0
            || (long) bounds.outWidth * bounds.outHeight > 60_000_000L) throw new IOException();
        bounds.inSampleSize = 1;
        while (Math.max(bounds.outWidth, bounds.outHeight) / bounds.inSampleSize > 2_400) bounds.inSampleSize *= 2;
        bounds.inJustDecodeBounds = false;
        Bitmap decoded = BitmapFactory.decodeByteArray(source, 0, source.length, bounds);
        if (decoded == null) throw new IOException();
        try {
            Matrix transform = new Matrix();
            int orientation = ExifInterface.ORIENTATION_NORMAL;
            try {
                // An unreadable EXIF header keeps ORIENTATION_NORMAL, so the image is used as
                // decoded.
                orientation = new ExifInterface(new ByteArrayInputStream(source))
                    .getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
            } catch (IOException ignored) {
            }
            switch (orientation) {
                case ExifInterface.ORIENTATION_FLIP_HORIZONTAL -> transform.setScale(-1, 1);
                case ExifInterface.ORIENTATION_ROTATE_180 -> transform.setRotate(180);
                case ExifInterface.ORIENTATION_FLIP_VERTICAL -> transform.setScale(1, -1);
                case ExifInterface.ORIENTATION_TRANSPOSE -> {
                    transform.setRotate(90);
                    transform.postScale(-1, 1);
                }
                case ExifInterface.ORIENTATION_ROTATE_90 -> transform.setRotate(90);
                case ExifInterface.ORIENTATION_TRANSVERSE -> {
                    transform.setRotate(-90);
                    transform.postScale(-1, 1);
                }
                case ExifInterface.ORIENTATION_ROTATE_270 -> transform.setRotate(-90);
                default -> {
                }
            }
            // With the identity matrix createBitmap can return decoded itself, so the inner
            // finally recycles oriented only when it is a separate object.
            Bitmap oriented = Bitmap.createBitmap(decoded, 0, 0,
                decoded.getWidth(), decoded.getHeight(), transform, true);
            try {
                // The scale only shrinks: 1500x1000 keeps scale 1, while 3000x2000 becomes
                // 1600x1067, and Math.max keeps each side at least one pixel.
                float scale = Math.min(1f, 1_600f / Math.max(oriented.getWidth(), oriented.getHeight()));
                Bitmap prepared = Bitmap.createBitmap(
                    Math.max(1, Math.round(oriented.getWidth() * scale)),
                    Math.max(1, Math.round(oriented.getHeight() * scale)),
                    Bitmap.Config.ARGB_8888);
                try {
                    Canvas canvas = new Canvas(prepared);
                    // JPEG has no alpha, so transparent areas are painted white first.
                    canvas.drawColor(Color.WHITE);
                    canvas.drawBitmap(oriented, null, new Rect(0, 0,
                        prepared.getWidth(), prepared.getHeight()),
                        new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG));
                    // The first quality that gives at most 360,000 bytes wins; that encodes to at
                    // most 480,000 Base64 characters, which is the limit bitmap accepts.
                    for (int quality : new int[]{85, 72, 58, 44, 30}) {
                        ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
                        if (prepared.compress(Bitmap.CompressFormat.JPEG, quality, jpeg)
                            && jpeg.size() <= 360_000) {
                            return NativeScreen.data(
                                "mimeType", "image/jpeg",
                                "data", Base64.encodeToString(jpeg.toByteArray(), Base64.NO_WRAP));
                        }
                    }
                } finally {
                    prepared.recycle();
                }
            } finally {
                if (oriented != decoded) oriented.recycle();
            }
            // Reached when even quality 30 is too large; the finally blocks still recycle every
            // bitmap.
            throw new IOException();
        } finally {
            decoded.recycle();
        }
    }

    static Bitmap thumbnail(JSONObject photo) {
        return bitmap(photo, 480);
    }

    static Bitmap bitmap(JSONObject photo) {
        return bitmap(photo, 1_600);
    }

    /**
     * Any failure gives null, including a non-JPEG type, over-long or invalid Base64, undecodable
     * data, or more than 12,000,000 pixels.
     */
    private static Bitmap bitmap(JSONObject photo, int edge) {
        try {
            String encoded = photo.optString("data");
            if (!"image/jpeg".equals(photo.optString("mimeType")) || encoded.length() > 480_000) return null;
            byte[] bytes = Base64.decode(encoded, Base64.NO_WRAP);
            BitmapFactory.Options bounds = new BitmapFactory.Options();
            bounds.inJustDecodeBounds = true;
            BitmapFactory.decodeByteArray(bytes, 0, bytes.length, bounds);
            if (bounds.outWidth <= 0 || bounds.outHeight <= 0
                || (long) bounds.outWidth * bounds.outHeight > 12_000_000L) return null;
            bounds.inJustDecodeBounds = false;
            bounds.inSampleSize = 1;
            // With edge 480, a 1600x1067 photo stops at sample 4 and decodes near 400x267.
            while (Math.max(bounds.outWidth, bounds.outHeight) / bounds.inSampleSize > edge) {
                bounds.inSampleSize *= 2;
            }
            return BitmapFactory.decodeByteArray(bytes, 0, bytes.length, bounds);
        } catch (Exception ignored) {
            return null;
        }
    }

    static JSONArray payload(JSONArray photos) {
        JSONArray result = new JSONArray();
        for (int i = 0; i < photos.length(); i++) {
            // Non-object entries are skipped, and missing fields become empty strings.
            JSONObject photo = photos.optJSONObject(i);
            if (photo != null) result.put(NativeScreen.data(
                "mimeType", photo.optString("mimeType"),
                "data", photo.optString("data")));
        }
        return result;
    }
}
