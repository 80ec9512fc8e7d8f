package bitmapcodec;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.ByteArrayOutputStream;

/**
 * Stand-in for the unidentified bitmap codec that altymodels/JSONResponse calls: a bitmap to PNG
 * bytes and back.
 */
public class BitmapCodec {
    private static final BitmapCodec INSTANCE = new BitmapCodec();

    public static BitmapCodec getInstance(Context context) {
        return INSTANCE;
    }

    public Bitmap decode(byte[] bytes) {
        return bytes == null ? null : BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
    }

    public byte[] encode(Bitmap bitmap) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        return out.toByteArray();
    }
}
