/*
 * Decodes, resizes, rotates and converts images, and fills avatar views. The decoding paths
 * (decodeScaledBitmap, limitDimensions) first fit each side within MAX_DIMENSION and then cap the
 * pixel byte count through compressToLimit. The YUV paths turn a Bitmap or a camera Image into
 * NV21 bytes, either by converting ARGB pixels or by copying the Y plane and then writing chroma
 * as alternating V and U bytes. The avatar methods cancel any earlier Picasso request for a view,
 * then start a circular-cropped load, and fall back to the themed default avatar drawable when the
 * URL is empty or the load fails. The class holds no state beyond a single instance that is
 * created when first needed.
 */
package com.renvevex.lime.hlsdk.misc;

import android.content.ContentResolver;
import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Matrix;
import android.media.Image;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.text.TextUtils;
import android.view.Gravity;
import android.widget.FrameLayout;

import androidx.appcompat.widget.AppCompatImageView;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.core.content.ContextCompat;
import androidx.core.widget.TextViewCompat;
import androidx.exifinterface.media.ExifInterface;

import com.squareup.picasso.Picasso;
import com.squareup.picasso.RequestCreator;
import com.renvevex.lime.hlsdk.R;
import com.renvevex.lime.hlsdk.misc.theme.ThemeManager;
import com.renvevex.lime.hlsdk.models.gss.ParticipantRenderInfo;
import com.renvevex.lime.hlsdk.models.renderer.Buffer.ImageEnum;
import com.renvevex.lime.hlsdk.views.CircleTransformation;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileDescriptor;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.util.Objects;

import timber.log.Timber;

/*
 *  A facility for Bitmap manipulation.
 */
public class BitmapUtils {
    private static final int MAX_BYTES = 8388608; // 8 MiB
    /**
     * Per-side pixel limit used by the sampling, fitting and downscaling methods below.
     */
    public static final int MAX_DIMENSION = 2048;
    public static final int FALLBACK_VALUE = 35;

    /**
     * Created on the first getInstance call and reused afterwards.
     */
    private static BitmapUtils instance = null;

    private BitmapUtils() {
        // Hide the constructor.
    }

    /**
     * Rounds to one decimal place, half up: 0.1747 becomes 1.747, rounds to 2, and 0.2 is
     * returned.
     */
    private double roundToTenth(final double val) {
        return Math.round(val * 10) / 10.0d;
    }

    /**
     * Scales a dimension by ratio, truncates it, then clears the lowest bit so the result is even:
     * 0.3 * 1005 = 301.5 floors to 301, which is returned as 300.
     */
    private int toEvenDimension(final double ratio, final int origDimension) {
        int rawSize = (int) Math.floor(ratio * origDimension);
        return rawSize - (rawSize & 1);
    }


    /*
     * Computes the sample size for a given bitmap, based on the current maximum
     * dimension size.
     */
    private int computeSampleSize(final BitmapFactory.Options opts) {
        int highBound = 1;

        final int curHeight = opts.outHeight;
        final int curWidth = opts.outWidth;

        if (curHeight > MAX_DIMENSION || curWidth > MAX_DIMENSION) {
            int curHalfHeight = curHeight / 2;
            int curHalfWidth = curWidth / 2;

            // Doubles the factor while both halved sides, divided by it, still exceed the limit,
            // so the loop stops as soon as either side fits. For 8000x6000 the halves are
            // 4000x3000 and the factor becomes 2; then 3000 / 2 = 1500 ends the loop and 2 is
            // returned. An image within the limit on both sides keeps a factor of 1.
            while ((curHalfHeight / highBound) > MAX_DIMENSION && (curHalfWidth / highBound) > MAX_DIMENSION) {
                highBound *= 2;
            }
        }

        Timber.d("resizing -- calc sample size: %d; orig: %dx%d", highBound, curWidth, curHeight);
        return highBound;
    }


    /**
     * Estimates an inSampleSize from bounds already read into opts, where a requested side of -1
     * means keep that original side. The ratio is taken on the shorter side: for 4096x3072
     * requested as 2048x1536 the width is larger, so it returns round(3072 / 1536) = 2. The result
     * is rounded and need not be a power of two. When neither side exceeds its request it stays 1.
     */
    private int computeSampleSizeFor(BitmapFactory.Options opts, int reqWidth, int reqHeight) {
        if (reqWidth == -1) {
            reqWidth = opts.outWidth;
        }
        if (reqHeight == -1) {
            reqHeight = opts.outHeight;
        }

        final int curHeight = opts.outHeight;
        final int curWidth = opts.outWidth;

        int highBound = 1;
        if (curHeight > reqHeight || curWidth > reqWidth) {
            if (curWidth > curHeight) {
                highBound = Math.round((float) curHeight / (float) reqHeight);
            } else {
                highBound = Math.round((float) curWidth / (float) reqWidth);
            }
        }

        return highBound;
    }


    /**
     * Uses bilinear filtering and returns a new Bitmap, leaving the original as it was.
     */
    private Bitmap scaleBitmap(final Bitmap original, final int newWidth, final int newHeight) {
        return Bitmap.createScaledBitmap(original, newWidth, newHeight, true);
    }

    /**
     * Reads only the image bounds from fd and derives inSampleSize from them. It then clears
     * inJustDecodeBounds so the returned options can be passed to a real decode of the same
     * descriptor.
     */
    private BitmapFactory.Options readSampledOptions(final FileDescriptor fd) {
        final BitmapFactory.Options options = new BitmapFactory.Options();

        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFileDescriptor(fd, null /* outPadding */, options);

        options.inSampleSize = computeSampleSize(options);
        options.inJustDecodeBounds = false;

        return options;
    }

    public static BitmapUtils getInstance() {
        if (instance == null) {
            instance = new BitmapUtils();
        }
        return instance;
    }

    /**
     * Copies a width-by-height plane into output without the padding at the ends of rows, and
     * leaves the plane's buffer position at zero afterwards.
     */
    private void copyPlane(Image.Plane plane, int width, int height, ByteBuffer output) {
        ByteBuffer buffer = plane.getBuffer();
        buffer.position(0);

        if (plane.getRowStride() == width) {
            // No padding, so copy the data directly.
            output.put(buffer);
        } else if (plane.getPixelStride() == 1) {
            // Writes straight into output's backing array at its current position, so output must
            // be array-backed. This branch does not advance output's position; copyImageToBuffer
            // sets that position itself afterwards.
            byte[] slice = output.array();
            int offset = output.arrayOffset() + output.position();
            int rowPadding = plane.getRowStride();
            for (int i = 0; i < height; i++) {
                // Each row starts at a multiple of the row stride, and only the first width bytes
                // of it are copied.
                buffer.position(i * rowPadding);
                buffer.get(slice, offset + i * width, width);
            }
        } else {
            // Pixels are interleaved, so skip over the pixel stride after each one.
            int rowPadding = plane.getRowStride();
            int pixelStride = plane.getPixelStride();
            int startIndex = 0;
            for (int i = 0; i < height; i++) {
                startIndex = i * rowPadding;
                buffer.position(startIndex);
                // With a pixel stride of 2, each copied byte is followed by a one-byte skip, which
                // picks every other byte of the row.
                for (int j = 0; j < width; j++) {
                    output.put(buffer.get());
                    if(pixelStride - 1 > 0) {
                        buffer.position(buffer.position() + pixelStride - 1);
                    }
                }
            }
        }

        buffer.position(0);
    }

    /**
     * Fills output with NV21: width*height luma bytes, then one V byte and one U byte for each 2x2
     * block, so output needs width*height*3/2 bytes. Alpha is ignored.
     */
    private void convertArgbToYuv(byte[] output, int[] input, int width, int height) {
        final int frameSize = width * height;

        int yIndex = 0;
        int uvIndex = frameSize;

        int r, g, b, y, u, v;
        int index = 0;
        for (int j = 0; j < height; j++) {
            for (int i = 0; i < width; i++) {

                r = (input[index] & 0xff0000) >> 16;
                g = (input[index] & 0xff00) >> 8;
                b = (input[index] & 0xff) >> 0;

                // well known RGB to YUV algorithm
                y = ( (  66 * r + 129 * g +  25 * b + 128) >> 8) +  16;
                // Fixed-point integer form whose results fall in video range. White (255, 255,
                // 255) gives y = ((220 * 255 + 128) >> 8) + 16 = 219 + 16 = 235. The u and v
                // coefficients each sum to zero, so white also gives 128 for both.
                u = ( ( -38 * r -  74 * g + 112 * b + 128) >> 8) + 128;
                v = ( ( 112 * r -  94 * g -  18 * b + 128) >> 8) + 128;

                // NV21 has a plane of Y and interleaved planes of VU each sampled by a factor of 2
                //    meaning for every 4 Y pixels there are 1 V and 1 U.  Note the sampling is every other
                //    pixel AND every other scanline.
                output[yIndex++] = (byte) ((y < 0) ? 0 : ((y > 255) ? 255 : y));
                // Chroma is sampled on even rows and at even pixel counts. index runs on across
                // rows, so for an even width its parity matches the column's.
                if (j % 2 == 0 && index % 2 == 0) {
                    output[uvIndex++] = (byte) ((v < 0) ? 0 : ((v > 255) ? 255 : v));
                    output[uvIndex++] = (byte) ((u < 0) ? 0 : ((u > 255) ? 255 : u));
                }

                index ++;
            }
        }
    }


    /**
     * Shrinks the size to fit within maxWidth by maxHeight while keeping the aspect ratio,
     * truncating each side. For 4000x3000 into 2048x2048 the ratio is 0.512, giving 2048x1536, and
     * the height check then changes nothing. Sizes already within bounds are returned unchanged.
     */
    private int[] fitDimensions(final int width, final int height, final int maxWidth, final int maxHeight) {
        int newWidth = width;
        int newHeight = height;

        if (newWidth > maxWidth) {
            double ratio = maxWidth / (double) newWidth;
            newHeight = (int) (newHeight * ratio);
            newWidth = (int) (newWidth * ratio);
        }

        if (newHeight > maxHeight) {
            double ratio = maxHeight / (double) newHeight;
            newHeight = (int) (newHeight * ratio);
            newWidth = (int) (newWidth * ratio);
        }

        return new int[] { newWidth, newHeight };
    }

    /**
     * Returns the same Bitmap object when both sides are within axisLimit, otherwise a new scaled
     * copy.
     */
    private Bitmap downscaleBitmap(final Bitmap bitmap, final int axisLimit) {
        final int width = bitmap.getWidth(),
                  height = bitmap.getHeight();
        if (width > axisLimit || height > axisLimit) {
            final int newDimens[] = fitDimensions(width,
                                                  height,
                                                  axisLimit,
                                                  axisLimit);
            final int newWidth = newDimens[0],
                      newHeight = newDimens[1];

            Timber.d("resizing -- orig: %dx%d; resize: %dx%d",
                     width,
                     height,
                     newWidth,
                     newHeight);
            return scaleBitmap(bitmap, newWidth, newHeight);
        }
        return bitmap;
    }

    /**
     * Converts the supplied angle to its corresponding EXIF rotation constant.
     *
     * @param degrees The rotation angle, in degrees.
     * @return The constant value representing the EXIF rotation.
     */
    public int degreesToExifOrientation(final int degrees) {
        // Any angle other than exactly 90, 180 or 270, including negatives and 360, maps to normal
        // orientation.
        switch (degrees) {
            case 90:
                return ExifInterface.ORIENTATION_ROTATE_90;
            case 180:
                return ExifInterface.ORIENTATION_ROTATE_180;
            case 270:
                return ExifInterface.ORIENTATION_ROTATE_270;
            default:
                return ExifInterface.ORIENTATION_NORMAL;
        }
    }

    /*
     * Inspects the rotation of a source bitmap, and returns the degrees that
     * the image is rotated, and the value will be one of 90, 180, 270, or in
     * the default case, 0.
     */
    public int readExifOrientation(final ContentResolver resolver,
                                   final Uri uri)
            throws NullPointerException, IOException {
        final InputStream is = resolver.openInputStream(uri);
        // A null stream from the resolver becomes a NullPointerException through requireNonNull. A
        // missing tag, or an orientation such as a flip or transpose, gives 0.
        final ExifInterface exif = new ExifInterface(Objects.requireNonNull(is));
        final int orientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION,
                                                     ExifInterface.ORIENTATION_NORMAL);
        int rotation = 0;

        switch (orientation) {
            case ExifInterface.ORIENTATION_ROTATE_90:
                rotation = 90;
            break;
            case ExifInterface.ORIENTATION_ROTATE_180:
                rotation = 180;
            break;
            case ExifInterface.ORIENTATION_ROTATE_270:
                rotation = 270;
            break;
        }

        is.close();

        return rotation;
    }

    /*
     * Opens a bitmap from a Uri and returns its corresponding object.
     */
    public Bitmap loadBitmap(final Context context, final Uri srcUri)
            throws IOException {
        // Opened read-only. A null descriptor makes the method decode the themed default avatar
        // drawable instead.
        final ParcelFileDescriptor pfd = context.getContentResolver()
                                                .openFileDescriptor(srcUri, "r");
        Bitmap bitmap;

        if (pfd != null) {
            // The bitmap is decoded at full size here; it is not downsampled.
            bitmap = BitmapFactory.decodeFileDescriptor(pfd.getFileDescriptor());

            pfd.close();
        } else {
            bitmap = BitmapFactory.decodeResource(context.getResources(),
                                                  ThemeManager.getInstance()
                                                              .getDrawableResourceId(R.drawable.hltheme_ic_user_avatar));
        }

        // Null when the file's contents cannot be decoded.
        return bitmap;
    }


    /**
     * Caps getByteCount at MAX_BYTES by scaling both sides by the byte ratio, rounded to a tenth.
     * The ratio applies to each side, so the area shrinks by its square. A 4000x3000 bitmap at 4
     * bytes per pixel has 48,000,000 bytes; the ratio 0.1747 rounds to 0.2, and the result is
     * 800x600, or 1,920,000 bytes. A bitmap within the limit is returned as is.
     */
    public Bitmap compressToLimit(final Bitmap bitmap) {
        final int origBytes = bitmap.getByteCount();
        if (origBytes > MAX_BYTES) {
            final double ratio = roundToTenth((double) MAX_BYTES / origBytes);
            final int newWidth = toEvenDimension(ratio, bitmap.getWidth()),
                      newHeight = toEvenDimension(ratio, bitmap.getHeight());
            Timber.d("resizing -- orig bytes: %d; max bytes: %d; ratio: %s; new dimen: %dx%d",
                     origBytes, MAX_BYTES, ratio, newWidth, newHeight);
            return scaleBitmap(bitmap, newWidth, newHeight);
        }
        return bitmap;
    }

    /**
     * Adds views to layout for one participant and returns the same layout. It shows a circular
     * avatar loaded from the URL when one is set. Failing that, it shows a tinted background with
     * centered, auto-sized initials when both color and initials are set. Otherwise it shows the
     * default avatar.
     */
    public FrameLayout populateAvatarLayout(final Context context,
                                            final FrameLayout layout,
                                            final ParticipantRenderInfo participantRenderInfo) {
        AppCompatImageView image = new AppCompatImageView(context);
        FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);

        image.setLayoutParams(layoutParams);
        if (!TextUtils.isEmpty(participantRenderInfo.getAvatarUrl())) {
            BitmapUtils.getInstance().loadAvatarFromUrl(participantRenderInfo.getAvatarUrl(), image);
            layout.addView(image);
        } else if (!TextUtils.isEmpty(participantRenderInfo.getAvatarColor()) && !TextUtils.isEmpty(participantRenderInfo.getUserInitials())) {
            // Populate layout with initials
            image.setBackground(ContextCompat.getDrawable(context, R.drawable.avatar_bg));
            String color = participantRenderInfo.getAvatarColor();
            // Color.parseColor expects a leading '#', so a value without one gets it added.
            // parseColor throws IllegalArgumentException for text it cannot parse.
            if (!color.startsWith("#"))
                color = "#" + color;
            image.setBackgroundTintList(ColorStateList.valueOf(Color.parseColor(color)));
            AppCompatTextView initials = new AppCompatTextView(context);
            initials.setLayoutParams(layoutParams);
            initials.setText(participantRenderInfo.getUserInitials());
            initials.setGravity(Gravity.CENTER);
            initials.setTextColor(ContextCompat.getColor(context, android.R.color.white));
            initials.setPadding((int) context.getResources().getDimension(R.dimen.avatar_initials_padding),
                    (int) context.getResources().getDimension(R.dimen.avatar_initials_padding),
                    (int) context.getResources().getDimension(R.dimen.avatar_initials_padding),
                    (int) context.getResources().getDimension(R.dimen.avatar_initials_padding));
            TextViewCompat.setAutoSizeTextTypeWithDefaults(initials, TextViewCompat.AUTO_SIZE_TEXT_TYPE_UNIFORM);
            // The image is added before the initials so the text is drawn above the tinted
            // background.
            layout.addView(image);
            layout.addView(initials);
        } else {
            // An empty URL makes the loader set the placeholder avatar directly.
            BitmapUtils.getInstance().loadAvatarFromUrl("", image);
            layout.addView(image);
        }

        return layout;
    }

    public ImageEnum getImageFormat(Image img) {
        // A pixel stride of 2 on the U plane means U and V share interleaved memory; any other
        // stride is treated as planar I420.
        if (img.getPlanes()[1].getPixelStride() == 2) {
            return ImageEnum.NV21;
        } else {
            return ImageEnum.I420;
        }
    }

    /**
     * Writes the image into output as NV21: Y first, then interleaved V and U from offset
     * width*height onward. The return value is NV21 in every case. output must be array-backed and
     * have room for width*height*3/2 bytes.
     */
    public ImageEnum copyImageToBuffer(final Image image, ByteBuffer output) {
        final int width = image.getWidth();
        final int height = image.getHeight();
        final Image.Plane[] planes = image.getPlanes();
        Image.Plane YPlane = planes[0];
        Image.Plane UPlane = planes[1];
        Image.Plane VPlane = planes[2];

        ImageEnum imageFormat = getImageFormat(image);

        copyPlane(YPlane, width, height, output);
        if (imageFormat == ImageEnum.NV21) {
            // In interleaved images the V plane buffer already alternates V and U, which is NV21
            // chroma order. Each row's width bytes are copied, its padding skipped.
            output.position(width * height);
            final ByteBuffer VUbuffer = VPlane.getBuffer();
            final int end = VUbuffer.limit();
            for (int row = 0; row < height / 2; row++) {
                // Limits the buffer to this row's width bytes. Capping at the original limit keeps
                // the last row inside a buffer that may end before a full row.
                VUbuffer.limit(Math.min(end, row * VPlane.getRowStride() + width));
                VUbuffer.position(row * VPlane.getRowStride());
                output.put(VUbuffer);
            }
            // Restores the plane buffer's limit and position, so the Image's buffer is left as it
            // was found.
            VUbuffer.limit(end);
            VUbuffer.position(0);
        } else if (imageFormat == ImageEnum.I420) {
            output.position(width * height);
            final ByteBuffer Vbuffer = VPlane.getBuffer();
            final ByteBuffer Ubuffer = UPlane.getBuffer();
            // There are width*height/4 chroma samples. Sample i is read at i times the pixel
            // stride, with no row padding added. V is written before U to give NV21 order.
            for (int i = 0; i < (width * height) / 4; i++) {
                Vbuffer.position(i * VPlane.getPixelStride());
                output.put(Vbuffer.get());
                Ubuffer.position(i * UPlane.getPixelStride());
                output.put(Ubuffer.get());
            }
        } else {
            Timber.w("Unsupported image format.");
        }
        return ImageEnum.NV21;
    }

    public File getTempImageFile(Context context) {
        // Returns the same cache-directory path on every call, so all callers share and overwrite
        // one file.
        return new File(context.getCacheDir(), "tmp_image_file.jpg");
    }

    /*
     * Loads an image provided a resource URI (if the URI is empty, it will default
     * to the avatar instead).
     */
    public void loadAvatar(final Uri imageUri,
                           final AppCompatImageView imageView) {
        // Cancelling first stops an earlier load for this view from finishing later and replacing
        // the new image.
        Picasso.get().cancelRequest(imageView);
        if (imageUri != null) {
            Picasso.get()
                   .load(imageUri)
                   .transform(new CircleTransformation())
                   .into(imageView,
                         new com.squareup.picasso.Callback() {
                             @Override
                             public void onSuccess() {
                                 // No need to do anything, we have the bitmap.
                             }

                             @Override
                             public void onError(final Exception ex) {
                                 // A failed load and a null Uri both show the themed default
                                 // avatar, clipped to the view's outline.
                                 imageView.setImageResource(ThemeManager.getInstance()
                                                                        .getDrawableResourceId(R.drawable.hltheme_ic_user_avatar));
                                 imageView.setClipToOutline(true);
                             }
                         });
        } else {
            imageView.setImageResource(ThemeManager.getInstance()
                                                   .getDrawableResourceId(R.drawable.hltheme_ic_user_avatar));
            imageView.setClipToOutline(true);
        }
    }

    public void loadAvatarFromUrl(final String imageUrl,
                                  final AppCompatImageView imageView) {
        loadAvatarFromUrlWithPlaceholder(imageUrl,
                                         imageView,
                                         ThemeManager.getInstance().getDrawableResourceId(R.drawable.hltheme_ic_user_avatar),
                                         true);
    }

    /**
     * When usePlaceHolder is false, Picasso shows no placeholder while loading, but placeHolder is
     * still set on an empty URL or a failed load. Each successful load is cropped by
     * CircleTransformation.
     */
    public void loadAvatarFromUrlWithPlaceholder(final String imageUrl,
                                                 final AppCompatImageView imageView,
                                                 final int placeHolder,
                                                 final boolean usePlaceHolder) {
        try {
            // Cancel any previous requests.
            Picasso.get().cancelRequest(imageView);
            if (!TextUtils.isEmpty(imageUrl)) {
                RequestCreator requestCreator = Picasso.get()
                        .load(imageUrl)
                        .transform(new CircleTransformation());
                if (!usePlaceHolder)
                    requestCreator = requestCreator.noPlaceholder();
                requestCreator
                        .into(imageView,
                        new com.squareup.picasso.Callback() {
                           @Override // No need to do anything, we have the bitmap.
                           public void onSuccess() {}

                           @Override
                           public void onError(final Exception ex) {
                               imageView.setImageResource(placeHolder);
                               imageView.setClipToOutline(true);
                           }
                        });
            } else {
                imageView.setImageResource(placeHolder);
                imageView.setClipToOutline(true);
            }
        } catch (IllegalStateException ex) {
            // An IllegalStateException from Picasso skips the load; it is only logged.
            Timber.e("Picasso content provider probably wasn't ready: https://github.com/square/picasso/issues/1862");
        }
    }

    /**
     * Works like loadAvatarFromUrl, but lets the caller turn off the loading placeholder.
     */
    public void loadAvatarFromUrlOrDefault(final String imageUrl,
                                           final AppCompatImageView imageView,
                                            final boolean usePlaceHolder) {
        loadAvatarFromUrlWithPlaceholder(imageUrl,
                imageView,
                ThemeManager.getInstance().getDrawableResourceId(R.drawable.hltheme_ic_user_avatar),
                usePlaceHolder);
    }

    /**
     * Allocates a fresh width*height/2 scratch array on each call; interleaveChromaInto lets
     * callers reuse one instead.
     */
    public void interleaveChroma(ByteBuffer output, int width, int height) {
        byte[] interleaved = new byte[width * height / 2];
        interleaveChromaInto(output, interleaved, width, height);
    }

    /**
     * Rewrites an I420 frame held in output (Y, then the plane at size, then the plane at
     * size*5/4) into NV21 in place, taking the later plane's byte first in each pair. For a 4x2
     * frame, size is 8 and the reads go 10, 8, 11, 9. Reads use absolute get, so output's position
     * moves only in the final put, ending at size*3/2.
     */
    public void interleaveChromaInto(ByteBuffer output, byte[] interleaved, int width, int height) {
        int size = width * height;
        int uOffset = size * 5 / 4; // Offset is the size of the Y plane plus the size of the U plane.
        int k = 0;
        for (int i = 0; i < size / 4; k += 2, i++) {
            interleaved[k] = output.get(i + uOffset);
            interleaved[k + 1] = output.get(i + size);
        }
        output.position(size);
        output.put(interleaved);
    }

    /**
     * Quality goes to Bitmap.compress, where values from 0 to 100 trade file size for fidelity.
     */
    public byte[] compressToJpeg(Bitmap scaledBitmap, int quality) {
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        scaledBitmap.compress(Bitmap.CompressFormat.JPEG, quality, baos);
        return baos.toByteArray();
    }

    /**
     * Decodes at full size with no dimension or byte limit, then converts to NV21. decodeByteArray
     * returns null for bytes it cannot decode.
     */
    public byte[] bytesToYuv(final byte[] imageBytes) {
        final Bitmap bitmap = BitmapFactory.decodeByteArray(imageBytes,
                0,
                imageBytes.length);
        return bitmapToYuv(bitmap);
    }

    /**
     * Returns null if the bytes cannot be decoded. Otherwise the result fits MAX_DIMENSION on each
     * side and, through compressToLimit, MAX_BYTES.
     */
    public Bitmap decodeScaledBitmap(final byte[] imageBytes) {
        Bitmap bitmap;

        // Read the bounds first, without decoding the pixels.
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;

        BitmapFactory.decodeByteArray(imageBytes, 0, imageBytes.length, options);
        final int curWidth = options.outWidth,
                  curHeight = options.outHeight;

        // If the width or height exceed the limits, scale it down, then decode the bitmap.
        if (curWidth > MAX_DIMENSION || curHeight > MAX_DIMENSION) {
            final int newDimens[] = fitDimensions(curWidth,
                                                  curHeight,
                                                  MAX_DIMENSION,
                                                  MAX_DIMENSION);
            final int newWidth = newDimens[0],
                      newHeight = newDimens[1];
            Timber.d("resizing -- orig: %dx%d; resize: %dx%d",
                    curWidth,
                    curHeight,
                    newWidth,
                    newHeight);

            // Sampling during the decode avoids holding the full-size pixels: for 4096x3072 the
            // target is 2048x1536 and the sample size is 2.
            options.inSampleSize = computeSampleSizeFor(options,
                                                        newWidth,
                                                        newHeight);
            options.inJustDecodeBounds = false;

            bitmap = BitmapFactory.decodeByteArray(imageBytes,
                                                   0,
                                                   imageBytes.length,
                                                   options);

            if (bitmap == null) {
                return null;
            }

            // Sampling only reduces by whole factors, so scale to the exact size.
            bitmap = scaleBitmap(bitmap, newWidth, newHeight);
        } else {
            bitmap = BitmapFactory.decodeByteArray(imageBytes,
                                                   0,
                                                   imageBytes.length);
        }

        if (bitmap == null) {
            return null;
        }

        // In the event the byte count exceeds the limit, then...
        bitmap = compressToLimit(bitmap);
        return bitmap;
    }

    /**
     * Reads all pixels as packed ARGB ints and returns NV21 bytes of length width*height*3/2.
     */
    public byte[] bitmapToYuv(final Bitmap bitmap) {
        final int bitmapWidth = bitmap.getWidth(),
                  bitmapHeight = bitmap.getHeight();

        int picWidth = bitmapWidth * bitmapHeight;
        final int intArray[] = new int[picWidth];
        bitmap.getPixels(intArray, 0, bitmapWidth,
                0, 0,
                bitmapWidth, bitmapHeight);

        byte[] yuv = new byte[picWidth * 3 / 2];
        BitmapUtils.getInstance().convertArgbToYuv(yuv,
                intArray,
                bitmapWidth,
                bitmapHeight);

        return yuv;
    }

    public Bitmap limitDimensions(final Bitmap bitmap) {
        // Applies the side limit first, then the byte cap. After fitting within 2048 per side, a
        // 4-byte-per-pixel bitmap holds at most 16,777,216 bytes. That gives a ratio of 0.5, so
        // compressToLimit reduces it to 1024x1024.
        return compressToLimit(downscaleBitmap(bitmap, MAX_DIMENSION));
    }

    /**
     * Only 90, 180 and 270 rotate the bitmap; any other angle returns source itself. A rotation of
     * 270 is applied as -90, which is the same turn.
     */
    public Bitmap rotateBitmap(final Bitmap source, int angle) throws OutOfMemoryError {
        Matrix matrix = new Matrix();
        switch (angle) {
            case 90:
                matrix.postRotate(90);
                break;
            case 180:
                matrix.postRotate(180);
                break;
            case 270:
                matrix.postRotate(-90);
                break;
            default:
                return source;
        }
        try {
            return Bitmap.createBitmap(source, 0, 0, source.getWidth(), source.getHeight(), matrix, true);
        } catch (OutOfMemoryError err) {
            err.printStackTrace();
            // The original error's stack trace is printed, and a new OutOfMemoryError with a fixed
            // message is thrown.
            throw new OutOfMemoryError("Out of memory while creating bitmap");
        }
    }
}
