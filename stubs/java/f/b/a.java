package f.b;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.ByteArrayOutputStream;

/**
 * Stand-in for the unidentified bitmap codec that altymodels/JSONResponse calls under its
 * obfuscated name: a bitmap to PNG bytes and back.
 */
public class a {
    private static final a INSTANCE = new a();

    public static a b(Context context) {
        return INSTANCE;
    }

    public Bitmap a(byte[] bytes) {
        return bytes == null ? null : BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
    }

    public byte[] c(Bitmap bitmap) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        return out.toByteArray();
    }
}
